package com.pelnotix.staff.ui.thread

import android.net.Uri

import com.pelnotix.staff.data.Message
import com.pelnotix.staff.data.QuickReply
import com.pelnotix.staff.media.VoiceRecorder

/**
 * What the shared thread composer/overlays need from the screen hosting them.
 */
interface ThreadHost {
    /** The composer draft text. */
    val draft: String

    // Composer I/O.
    fun onDraftChanged(text: String)
    fun fillDraft(text: String)
    fun sendText(text: String)
    fun sendImage(uri: Uri, caption: String)
    fun sendFile(uri: Uri, caption: String)
    fun sendVoice(rec: VoiceRecorder.Result, levels: List<Float>)
    fun cancelEdit()
    fun refreshQuickReplies()
    fun addQuickReply(text: String)
    fun deleteQuickReply(q: QuickReply)
    /** Surface a one-off message to the operator. */
    fun notice(text: String)

    /** Capability gate for one message's menu/actions. */
    fun menuCaps(m: Message): ThreadMenuCaps

    // Message actions.
    fun react(m: Message, emoji: String?)
    fun setReplyTo(m: Message?)
    fun startEdit(m: Message)
    fun deleteForMe(m: Message)
    fun deleteForEveryone(m: Message)
    fun setStarred(m: Message, starred: Boolean)
    fun setMessagePinned(m: Message, pinned: Boolean)
    fun jumpTo(messageId: Long)
    fun refreshMessage(messageId: Long)
    fun retry(m: Message)
    fun loadOlder()
    fun loadNewer()
    fun jumpToLatest()

    /** Screen-is-visible signal. */
    fun onScreenVisible(visible: Boolean)
}
