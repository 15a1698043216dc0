@file:JvmName("AppKt")

package com.pelnotix.staff

import android.content.Context

/**
 * This throws ClassCastException if the manifest's application class is not App.
 */
val Context.app: App get() = applicationContext as App
