package com.pelnotix.staff

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.toArgb
import com.pelnotix.staff.push.Notifier
import com.pelnotix.staff.ui.AppRoot
import com.pelnotix.staff.ui.security.SecurityState
import com.pelnotix.staff.ui.theme.PelnotixTheme
import com.pelnotix.staff.ui.theme.ThemeState

class MainActivity : ComponentActivity() {
  /** Intent waiting to be handled by [AppRoot]; cleared once handled. */
  private val pendingIntent = mutableStateOf<Intent?>(null)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Make sure the notification channels exist; failures are ignored.
    try {
      // Application.onCreate has already run, so the store is initialized here.
      Notifier.ensureChannels(applicationContext, app.store)
    } catch (_: Exception) {
    }
    // FLAG_SECURE per the persisted toggle.
    SecurityState.applyScreenshotFlag(this, SecurityState.blockScreenshots)
    // System bar icons follow the app theme, and the window background is painted to match.
    val sysBarStyle = if (ThemeState.isDark) SystemBarStyle.dark(Color.TRANSPARENT)
        else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
    enableEdgeToEdge(statusBarStyle = sysBarStyle, navigationBarStyle = sysBarStyle)
    window.setBackgroundDrawable(ColorDrawable(ThemeState.neutrals.bg.toArgb()))
    // After a recreation the launch intent is the same one. Skipping it keeps it from being
    // handled a second time, since this state is not saved.
    if (savedInstanceState == null) pendingIntent.value = intent
    setContent {
      PelnotixTheme {
        AppRoot(intent = pendingIntent.value, onIntentHandled = { pendingIntent.value = null })
      }
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // This makes later getIntent() calls return this intent rather than the launch one.
    setIntent(intent)
    // The new intent replaces any intent that is still unhandled.
    pendingIntent.value = intent
  }

  override fun onStart() {
    super.onStart()
    SecurityState.onActivityStarted(app.store)
  }

  override fun onResume() {
    super.onResume()
    SecurityState.onActivityResumed()
  }

  override fun onStop() {
    // The activity reports whether the stop comes from a configuration change, before
    // super.onStop() runs.
    SecurityState.onActivityStopped(isChangingConfigurations)
    super.onStop()
  }

  /** Flags the external launch before dispatching it. */
  override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
    // Activity.startActivity also routes through this method, so plain launches are flagged too.
    // The flag is set before this activity can stop.
    SecurityState.markExternalLaunch()
    super.startActivityForResult(intent, requestCode, options)
  }
}
