package com.zalnodex.crud_contactos

/**
 * The app reads only the status code of a registration, so no field of the body is kept.
 */
class RegistroResponse
