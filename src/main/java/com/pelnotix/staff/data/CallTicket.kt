package com.pelnotix.staff.data

import org.json.JSONObject

/** Leave to join a call: the call page to open and the call it is for. */
data class CallTicket(val url: String, val call: CallInfo?) {
    companion object {
        fun from(o: JSONObject) = CallTicket(
            url = o.str("url") ?: "",
            call = o.obj("call")?.let { CallInfo.from(it) },
        )
    }
}
