package com.pelnotix.staff.data

import org.json.JSONObject

/**
 * Result of the push diagnostic; the outcome is described by [fcmConfigured], [devices], and [error].
 */
data class PushTestResult(
    val fcmConfigured: Boolean,
    val devices: Int,
    /** Whether this phone's token is among the registered devices; null when not reported. */
    val thisDeviceRegistered: Boolean?,
    val sent: Int,
    val failed: Int,
    /** Error message, if any. */
    val error: String?,
) {
    companion object {
        /**
         * this_device_registered is checked for presence and JSON null first, because optBoolean
         * alone returns false for both. Here null means "not reported", distinct from false.
         */
        fun from(o: JSONObject): PushTestResult = PushTestResult(
            fcmConfigured = o.bool("fcm_configured"),
            devices = o.int("devices"),
            thisDeviceRegistered = if (o.has("this_device_registered") && !o.isNull("this_device_registered")) {
                o.optBoolean("this_device_registered")
            } else {
                null
            },
            sent = o.int("sent"),
            failed = o.int("failed"),
            error = o.str("error"),
        )
    }
}
