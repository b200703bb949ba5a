package com.zalnodex.crud_contactos

/**
 * The app reads only the status code of a recovery request, so no field of the body is kept.
 */
class OlvidePasswordResponse
