package com.pelnotix.staff.data

import org.json.JSONObject

/**
 * API error raised when the staff gate blocks a request.
 */
class GateException(
    status: Int,
    message: String,
    errors: JSONObject? = null,
    code: String,
) : ApiException(status, message, errors, code)
