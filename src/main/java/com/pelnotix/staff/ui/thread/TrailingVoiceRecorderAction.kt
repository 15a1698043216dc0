/*
 * Stores one voice-recorder step and runs it later. The constructor captures the view, recorder,
 * context, app, host, callback, a snapshot list, a plain list and the int, float, long and general
 * mutable states. Each call to invoke passes all of them to performTrailingVoiceRecorderAction and
 * returns what it returns.
 */
package com.pelnotix.staff.ui.thread

import android.content.Context
import android.view.View
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.pelnotix.staff.App
import com.pelnotix.staff.media.VoiceRecorder

/** Holds the composer's voice-recording state and forwards to [performTrailingVoiceRecorderAction] when invoked. */
class TrailingVoiceRecorderAction(
    val view: View,
    val intState: MutableIntState,
    val recorder: VoiceRecorder,
    val stateList: SnapshotStateList<*>,
    val arrayList: ArrayList<*>,
    val context: Context,
    val app: App,
    val host: ThreadHost,
    val callback: Function1<*, *>,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val firstFloatState: MutableFloatState,
    val secondFloatState: MutableFloatState,
    val longState: MutableLongState
) : Function0<Any?> {

    override fun invoke(): Any? {
        // Argument order here places host after app, unlike HostVoiceRecorderAction, which passes
        // host second.
        return performTrailingVoiceRecorderAction(view, intState, recorder, stateList, arrayList, context, app, host, callback, firstState, secondState, firstFloatState, secondFloatState, longState)
    }
}
