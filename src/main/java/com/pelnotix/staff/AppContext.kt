package com.pelnotix.staff

import android.content.Context

/**
 * This throws ClassCastException if the manifest's application class is not App.
 */
val Context.app: App get() = applicationContext as App

/** [app] under the name some callers use, as an extension and in plain form. */
@JvmName("appOf") fun Context.getApp(): App = app
@JvmName("appOfContext") fun getApp(ctx: Context): App = ctx.app
