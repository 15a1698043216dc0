/*
 * Defers one voice-recorder step until it is called. The constructor captures the view, host,
 * recorder, context, app, callback, a snapshot list, a plain list and the int, float, long and
 * general mutable states. invoke hands all of them to performHostVoiceRecorderAction and returns
 * its result.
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

/** Holds the composer's voice-recording state and forwards to [performHostVoiceRecorderAction] when invoked. */
class HostVoiceRecorderAction(
    val view: View,
    val host: ThreadHost,
    val intState: MutableIntState,
    val recorder: VoiceRecorder,
    val stateList: SnapshotStateList<*>,
    val arrayList: ArrayList<*>,
    val context: Context,
    val app: App,
    val callback: Function1<*, *>,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val firstFloatState: MutableFloatState,
    val secondFloatState: MutableFloatState,
    val longState: MutableLongState
) : Function0<Any?> {

    override fun invoke(): Any? {
        // The states are shared object references, so whatever performHostVoiceRecorderAction
        // writes into them stays visible to any other holder of the same state.
        return performHostVoiceRecorderAction(view, host, intState, recorder, stateList, arrayList, context, app, callback, firstState, secondState, firstFloatState, secondFloatState, longState)
    }
}
