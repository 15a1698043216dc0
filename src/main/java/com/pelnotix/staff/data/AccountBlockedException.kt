package com.pelnotix.staff.data

import org.json.JSONObject

/**
 * An [ApiException] signalling that the account is blocked. It always carries a [code].
 */
class AccountBlockedException(
    status: Int,
    message: String,
    errors: JSONObject? = null,
    code: String,
) : ApiException(status, message, errors, code)
