package com.zalnodex.crud_contactos

/**
 * The queued operations in the order they were made, which the server applies in that order.
 */
data class SincronizarRequest(val operaciones: List<OperacionPendiente>)
