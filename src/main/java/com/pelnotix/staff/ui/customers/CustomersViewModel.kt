package com.pelnotix.staff.ui.customers

import com.pelnotix.staff.data.ApiException

/** Mensagem de uma `ApiException`, ou `fallback` quando não há detalhe. */
fun customersErrorText(e: Exception, fallback: String): String {
    // Only ApiException messages are shown; other exceptions, and blank messages, fall back.
    if (e is ApiException) {
        val message = e.message
        if (!message.isNullOrBlank()) return message
    }
    return fallback
}
