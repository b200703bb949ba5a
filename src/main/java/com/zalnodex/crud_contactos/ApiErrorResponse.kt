/*
 * Error body read by Gson; error stays null when absent.
 */
package com.zalnodex.crud_contactos

data class ApiErrorResponse(val error: String? = null)
