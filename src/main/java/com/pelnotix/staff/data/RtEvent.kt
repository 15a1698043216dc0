package com.pelnotix.staff.data

import org.json.JSONObject

/** A typed event with its JSON payload. */
data class RtEvent(val type: String, val payload: JSONObject)
