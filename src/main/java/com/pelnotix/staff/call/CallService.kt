package com.pelnotix.staff.call

import android.Manifest
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Foreground service for ongoing audio/video calls. While a call is live this keeps
 * the process alive when the user backgrounds the app and shows the "call in
 * progress" notification; on API 30+ it declares the microphone foreground service
 * type, plus camera for video calls that have camera permission.
 */
class CallService : Service() {

    /**
     * Every path returns START_NOT_STICKY, so the system does not recreate the service after
     * killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null || intent.action == ACTION_STOP) {
            stopNow(); return START_NOT_STICKY
        }
        val callId = intent.getLongExtra("call_id", 0L)
        val kind = intent.getStringExtra(EXTRA_KIND) ?: "voice"
        val peerName = intent.getStringExtra(EXTRA_NAME) ?: ""

        val notif = CallNotifier.ongoing(this, callId, kind, peerName)

        // A repeat start only replaces notification 4400001. The foreground type chosen at first
        // promotion stays as it was.
        if (inForeground) {
            // Already in the foreground — just refresh the notification.
            try {
                getSystemService(NotificationManager::class.java)?.notify(4400001, notif)
            } catch (_: Throwable) {}
            return START_NOT_STICKY
        }

        try {
            if (Build.VERSION.SDK_INT >= 30) {
                var type = 0
                // Always declare MICROPHONE (audio captured either way); CAMERA is
                // added only for a video call with camera permission.
                if (kind == "video"
                    && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                ) {
                    type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                }
                // MICROPHONE is OR-ed in again so it is set even when the video branch did not
                // run. Voice calls and video calls without camera permission therefore get
                // MICROPHONE alone.
                startForeground(4400001, notif, type or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            } else {
                @Suppress("DEPRECATION")
                startForeground(4400001, notif)
            }
            // Set only after startForeground returned without throwing; a refused promotion leaves
            // it false.
            inForeground = true
        } catch (_: Throwable) {
            // Promotion can be refused; give up on the service.
            stopSelf()
        }
        return START_NOT_STICKY
    }

    private fun stopNow() {
        // Cleared first, so a start arriving after a stop promotes again instead of only
        // refreshing the notification.
        inForeground = false
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Throwable) {}
        stopSelf()
    }

    /**
     * Also removes the notification when the service is stopped through stop(), which never
     * reaches stopNow.
     */
    override fun onDestroy() {
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Throwable) {}
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private var inForeground = false

    companion object {
        private const val ACTION_STOP = "com.pelnotix.staff.call.STOP"
        private const val EXTRA_KIND = "kind"
        private const val EXTRA_NAME = "peer_name"

        /** Starts the service for the given call. Best effort; returns false if the start failed. */
        fun start(ctx: Context, callId: Long, kind: String, peerName: String): Boolean {
            return try {
                val i = Intent(ctx, CallService::class.java)
                    .putExtra("call_id", callId)
                    .putExtra(EXTRA_KIND, kind)
                    .putExtra(EXTRA_NAME, peerName)
                // True means only that the service start did not throw. It does not mean the foreground
                // promotion succeeded.
                ctx.startForegroundService(i)
                true
            } catch (_: Throwable) { false }
        }

        fun stop(ctx: Context) {
            try { ctx.stopService(Intent(ctx, CallService::class.java)) } catch (_: Throwable) {}
        }
    }
}
