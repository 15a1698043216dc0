package com.pelnotix.staff.data

import org.json.JSONObject

// --- Calls ---------------------------------------------------------------------------------------------------------

/**
 * Reads the `call` object of a response, failing with a readable error when the response has none.
 */
private fun v32Call(r: JSONObject): CallInfo =
    CallInfo.from(obj(r, "call") ?: throw ApiException(0, "The call could not be read. Try again."))

/** Normalise the call kind onto exactly what the server accepts — "voice" or "video". */
private fun v32Kind(kind: String): String = if (kind == "video") "video" else "voice"

/** POST /calls/ticket — a ticket for an existing call. */
suspend fun Api.callTicket(callId: Long): CallTicket =
    CallTicket.from(send("POST", "/calls/ticket", JSONObject().put("call_id", callId)))

/**
 * Starts a call: POST /calls/ticket with a conversation + kind, answered with the caller's ticket.
 */
suspend fun Api.callStartTicket(conversationId: Long, kind: String): CallTicket =
    CallTicket.from(
        send(
            "POST",
            "/calls/ticket",
            JSONObject()
                .put("conversation_id", conversationId)
                .put("kind", v32Kind(kind)),
        ),
    )

/** GET /calls/{id}. */
suspend fun Api.callInfo(callId: Long): CallInfo =
    v32Call(get("/calls/$callId"))

/**
 * GET /calls/active — the caller's in-flight call, or `null` when the response carries no `call`.
 */
suspend fun Api.activeCall(): CallInfo? =
    obj(get("/calls/active"), "call")?.let { CallInfo.from(it) }

/** POST /calls/{id}/pickup. */
suspend fun Api.pickupCall(callId: Long): CallInfo =
    v32Call(send("POST", "/calls/$callId/pickup"))

/** POST /calls/{id}/decline with reason `declined`. */
suspend fun Api.declineCall(callId: Long): CallInfo =
    v32Call(send("POST", "/calls/$callId/decline", JSONObject().put("reason", "declined")))

/** POST /calls/{id}/end with reason `hangup`. */
suspend fun Api.endCall(callId: Long): CallInfo =
    v32Call(send("POST", "/calls/$callId/end", JSONObject().put("reason", "hangup")))

/** Owner: grant/revoke one staff member's permission to call. */
suspend fun Api.setStaffCanCall(staffId: Long, canCall: Boolean): StaffRow = StaffRow.from(
    send("PATCH", "/owner/staff/$staffId", JSONObject().put("can_call", canCall))
        .getJSONObject("staff"),
)

/** Owner: the whole-business calls switch. */
suspend fun Api.setCallsEnabled(enabled: Boolean): OwnerSettings = OwnerSettings.from(
    send("PUT", "/owner/settings", JSONObject().put("calls_enabled", enabled))
        .getJSONObject("settings"),
)
