package com.zalnodex.crud_contactos

/**
 * Only the email is sent; the server generates the password and mails it.
 */
data class RegistroRequest(val email: String)
