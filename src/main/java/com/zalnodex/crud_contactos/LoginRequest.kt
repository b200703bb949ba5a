/*
 * Carries the email and password sent as the login request's JSON body.
 */
package com.zalnodex.crud_contactos

data class LoginRequest(
    val email: String,
    val password: String
)
