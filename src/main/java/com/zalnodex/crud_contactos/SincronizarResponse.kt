package com.zalnodex.crud_contactos

/**
 * contactos is the account's whole list after the sync; null when the body has none.
 */
data class SincronizarResponse(val contactos: List<Contacto>? = null)
