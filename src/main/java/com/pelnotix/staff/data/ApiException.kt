package com.pelnotix.staff.data

import org.json.JSONObject

/**
 * An error response from the API with its HTTP [status], optional [errors] object and
 * optional machine-readable [code].
 */
open class ApiException(
    val status: Int,
    message: String,
    val errors: JSONObject? = null,
    val code: String? = null,
) : Exception(message)
