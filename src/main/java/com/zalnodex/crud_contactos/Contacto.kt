/*
 * Contact sent as JSON; cc is its key, the last three optional.
 */
package com.zalnodex.crud_contactos

data class Contacto(
    val cc: String,
    val nombres: String,
    val apellidos: String,
    val contacto: String,
    val direccion: String? = null,
    val fecha_nacimiento: String? = null,
    val profesion: String? = null
)
