package com.zalnodex.crud_contactos

/**
 * The user that LoginResponse carries. The app reads none of its fields.
 */
class Usuario
