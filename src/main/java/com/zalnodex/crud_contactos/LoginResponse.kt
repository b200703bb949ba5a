/*
 * Holds a login reply; every field has a default, so any can be omitted when constructing it.
 */
package com.zalnodex.crud_contactos

data class LoginResponse(
    val token: String? = null,
    val mensaje: String? = null,
    val usuario: Usuario? = null,
    val bloqueado: Boolean = false,
    val intentosRestantes: Int? = null,
    val error: String? = null
)
