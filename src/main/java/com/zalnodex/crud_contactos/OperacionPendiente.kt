package com.zalnodex.crud_contactos

/**
 * One queued offline operation: tipo is "crear", "editar" or "eliminar", and contacto the contact
 * it applies to.
 */
data class OperacionPendiente(
    val tipo: String,
    val contacto: Contacto
)
