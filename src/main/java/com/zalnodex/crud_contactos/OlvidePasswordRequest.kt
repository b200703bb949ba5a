/*
 * JSON body of the password recovery request, holding only the email.
 */
package com.zalnodex.crud_contactos

data class OlvidePasswordRequest(val email: String)
