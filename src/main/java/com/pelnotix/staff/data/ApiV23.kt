/*
 * Wraps the server's chat REST endpoints as suspend extension functions on Api, covering the chat
 * list, group chats and their members, join requests, galleries, search, direct conversations,
 * stars, forwarding and owner oversight. Each function builds a query map, a JSON body or a
 * multipart form, sends it through get, send or builder plus exec, and turns the JSON reply into a
 * model through that model's from factory. Most replies are unwrapped with obj under a named key,
 * and an empty JSONObject is parsed when that key is absent. The file holds no state, so calls are
 * independent and can run in any order; the private helpers at the top share trimming, paging and
 * reply unwrapping.
 */
package com.pelnotix.staff.data

import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns optional text into a value or null: the input is trimmed, and null or whitespace-only
 * input gives null, so "  " becomes null and " ab " becomes "ab".
 */
private fun apiTrimmed(s: String?): String? =
    s?.trim()?.takeIf { it.isNotEmpty() }

/** Paging params. `around` wins over before, before wins over after. */
private fun apiPaging(before: Long?, after: Long?, around: Long?, limit: Int): Map<String, String> {
    // A LinkedHashMap keeps insertion order, so the direction key always comes before limit.
    val m = LinkedHashMap<String, String>()
    // The when takes only the first matching branch, so at most one direction key is sent. For
    // example, around=0 with before=120 gives before=120, because around must be positive. after
    // accepts 0 while before and around need a value above 0. If no branch matches, only limit is
    // sent.
    when {
        around != null && around > 0 -> m["around"] = around.toString()
        before != null && before > 0 -> m["before"] = before.toString()
        after != null && after >= 0 -> m["after"] = after.toString()
    }
    // Clamps the page size to 1..100, so 500 becomes "100" and 0 becomes "1".
    m["limit"] = limit.coerceIn(1, 100).toString()
    return m
}

/**
 * Reads the "message" object from a group reply. If it is missing, fromGroup still runs on an
 * empty object, so a Message is always returned, never null. myKey is passed straight through to
 * fromGroup.
 */
private fun apiGroupMessage(r: JSONObject, myKey: String): Message =
    Message.fromGroup(obj(r, "message") ?: JSONObject(), myKey)

/**
 * Maps each object in the reply's "pinned" array through PinRef.from. Group and conversation pin
 * calls share this, and each returns the whole pin list.
 */
private fun apiPins(r: JSONObject): List<PinRef> =
    arr(r, "pinned").mapObjects { PinRef.from(it) }

// ── Chat list hub ──

suspend fun Api.chats(
    filter: String = "all",
    q: String? = null,
    labelId: Long? = null,
    cursor: String? = null,
    limit: Int = 30
): ChatPage {
    // label_id only gets a value when filter is "label" and labelId is set; otherwise its entry is
    // null. A blank cursor becomes null, and limit is clamped to 1..50.
    val params = mapOf(
        "filter" to filter,
        "label_id" to if (filter == "label" && labelId != null) labelId.toString() else null,
        "q" to apiTrimmed(q),
        "cursor" to (cursor?.takeIf { it.isNotBlank() }),
        "limit" to limit.coerceIn(1, 50).toString()
    )
    return ChatPage.from(get("/chats", params))
}

/** Chat list counters as returned by the server. */
suspend fun Api.chatCounters(): ChatCounters =
    ChatCounters.from(obj(get("/chats/counters"), "counters"))

/** One page of group chats. [page] is 1-based. */
suspend fun Api.groupChats(q: String? = null, page: Int = 1): Pair<List<ChatItem>, Boolean> {
    // A page below 1 is raised to 1, so page=0 sends "1".
    val params = mapOf("q" to apiTrimmed(q), "page" to page.coerceAtLeast(1).toString())
    val r = get("/group-chats", params)
    // Entries that ChatItem.from turns into null are dropped. The Boolean in the pair is the
    // reply's has_more flag.
    return Pair(
        arr(r, "groups").mapObjects { ChatItem.from(it) }.filterNotNull(),
        bool(r, "has_more")
    )
}

suspend fun Api.createGroupChat(
    name: String,
    description: String? = null,
    preset: String = "group",
    joinApproval: Boolean = false,
    historyVisible: Boolean = true,
    userIds: List<Long> = emptyList(),
    customerIds: List<Long> = emptyList()
): GroupCreateResult {
    // The name is trimmed. user_ids and customer_ids are always sent, as empty arrays when the
    // lists are empty.
    val body = JSONObject()
        .put("name", name.trim())
        .put("preset", preset)
        .put("join_approval", joinApproval)
        .put("history_visible", historyVisible)
        .put("user_ids", apiJsonLongs(userIds))
        .put("customer_ids", apiJsonLongs(customerIds))
    // description is added only if it is non-empty after trimming, so "  " leaves the key out.
    description?.trim()?.takeIf { it.isNotEmpty() }?.let { body.put("description", it) }
    return GroupCreateResult.from(send("POST", "/group-chats", body))
}

// ── Groups ──

suspend fun Api.groupThread(groupId: Long): GroupThreadData =
    GroupThreadData.from(get("/group-chats/$groupId"))

/** Paged group messages. around wins over before, before over after. */
suspend fun Api.groupMessages(
    groupId: Long,
    myKey: String,
    before: Long? = null,
    after: Long? = null,
    around: Long? = null,
    limit: Int = 50
): MessagePage {
    // Paging follows apiPaging, so at most one of around, before or after is sent and limit is
    // capped at 100.
    val r = get("/group-chats/$groupId/messages", apiPaging(before, after, around, limit))
    // Each message is parsed with the caller's myKey. has_more and has_more_after are read as two
    // separate flags.
    return MessagePage(
        arr(r, "messages").mapObjects { Message.fromGroup(it, myKey) },
        bool(r, "has_more"),
        bool(r, "has_more_after")
    )
}

suspend fun Api.sendGroupText(
    groupId: Long,
    clientUid: String,
    text: String,
    replyToId: Long?,
    myKey: String,
    mentionKeys: List<String> = emptyList()
): Message {
    // The type is fixed to "text", and clientUid goes with every send.
    val body = JSONObject().put("client_uid", clientUid).put("type", "text").put("body", text)
    // reply_to_id is sent only when it is positive, so 0 or null sends no reply.
    if (replyToId != null && replyToId > 0) body.put("reply_to_id", replyToId)
    // Drops blank keys, removes duplicates while keeping first-seen order, and caps the list at
    // 20. For example, ["a"," ","a","b"] becomes ["a","b"].
    val m = mentionKeys.asSequence().filter { it.isNotBlank() }.distinct().take(20).toList()
    // mention_keys is left out when nothing survives the filter.
    if (m.isNotEmpty()) body.put("mention_keys", apiJsonStrings(m))
    return apiGroupMessage(send("POST", "/group-chats/$groupId/messages", body), myKey)
}

suspend fun Api.sendGroupMedia(
    groupId: Long,
    clientUid: String,
    type: String,
    file: File,
    mime: String,
    fileName: String?,
    durationMs: Long?,
    caption: String?,
    replyToId: Long?,
    myKey: String
): Message {
    // Builds a multipart form instead of JSON, because the file travels as a part. The caller
    // supplies type, for example the media kind.
    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("client_uid", clientUid)
        .addFormDataPart("type", type)
    // caption goes in the "body" part only when it is not blank. durationMs is sent whenever it is
    // non-null, including 0.
    if (!caption.isNullOrBlank()) body.addFormDataPart("body", caption)
    if (durationMs != null) body.addFormDataPart("duration_ms", durationMs.toString())
    if (replyToId != null && replyToId > 0) body.addFormDataPart("reply_to_id", replyToId.toString())
    // The part's file name is fileName when it is non-blank, otherwise the file's own name.
    // toMediaType throws IllegalArgumentException on a malformed mime string.
    body.addFormDataPart("media", fileName?.takeIf { it.isNotBlank() } ?: file.name,
        file.asRequestBody(mime.toMediaType()))
    // Multipart posts go through builder and exec; the send calls in this file take only JSON
    // bodies or none.
    val req = builder("/group-chats/$groupId/messages").post(body.build())
    return apiGroupMessage(exec(req), myKey)
}

/** Group edits and deletes return the updated message. */
suspend fun Api.editGroupMessage(groupId: Long, messageId: Long, body: String, myKey: String): Message =
    apiGroupMessage(send("PATCH", "/group-chats/$groupId/messages/$messageId", JSONObject().put("body", body)), myKey)

/**
 * Returns the message as the server sends it back after deletion.
 */
suspend fun Api.deleteGroupMessage(groupId: Long, messageId: Long, myKey: String): Message =
    apiGroupMessage(send("DELETE", "/group-chats/$groupId/messages/$messageId"), myKey)

/** Group reaction; a null or empty emoji is sent as JSON null. */
suspend fun Api.reactGroup(groupId: Long, messageId: Long, emoji: String?, myKey: String): Message {
    // JSONObject.NULL keeps the "emoji" key present with a JSON null value, instead of leaving the
    // key out.
    val body = JSONObject().put("emoji", if (emoji.isNullOrEmpty()) JSONObject.NULL else emoji)
    return apiGroupMessage(send("POST", "/group-chats/$groupId/messages/$messageId/reaction", body), myKey)
}

/**
 * The whole pin list is returned, not just the changed pin.
 */
suspend fun Api.pinGroupMessage(groupId: Long, messageId: Long, pinned: Boolean): List<PinRef> =
    apiPins(send("POST", "/group-chats/$groupId/messages/$messageId/pin", JSONObject().put("pinned", pinned)))

suspend fun Api.groupPins(groupId: Long): List<PinRef> =
    apiPins(get("/group-chats/$groupId/pins"))

/**
 * An absent "receipts" object is parsed from an empty object.
 */
suspend fun Api.groupReceipts(groupId: Long, messageId: Long): Receipts =
    Receipts.from(obj(get("/group-chats/$groupId/messages/$messageId/receipts"), "receipts") ?: JSONObject())

/** Advances the read cursor. Returns the caller's viewer state. */
suspend fun Api.markGroupRead(groupId: Long, upToId: Long): GroupViewer =
    GroupViewer.from(obj(send("POST", "/group-chats/$groupId/read",
        JSONObject().put("up_to_id", upToId.coerceAtLeast(0))), "viewer") ?: JSONObject())

/**
 * The reply is ignored; only failures from send reach the caller.
 */
suspend fun Api.groupTyping(groupId: Long, state: String) {
    send("POST", "/group-chats/$groupId/typing", JSONObject().put("state", state))
}

/**
 * Returns the caller's viewer state from the reply's "viewer" object.
 */
suspend fun Api.muteGroup(groupId: Long, duration: String): GroupViewer =
    GroupViewer.from(obj(send("POST", "/group-chats/$groupId/mute",
        JSONObject().put("duration", duration)), "viewer") ?: JSONObject())

suspend fun Api.pinGroupChat(groupId: Long, pinned: Boolean): GroupViewer =
    GroupViewer.from(obj(send("POST", "/group-chats/$groupId/pin-chat",
        JSONObject().put("pinned", pinned)), "viewer") ?: JSONObject())

/** null = leave field as-is. */
suspend fun Api.updateGroupInfo(groupId: Long, name: String? = null, description: String? = null): GroupInfo {
    // Only the fields that were given are sent. A given value is trimmed but still sent when
    // empty, so description "  " sends "".
    val body = JSONObject()
    if (name != null) body.put("name", name.trim())
    if (description != null) body.put("description", description.trim())
    return GroupInfo.from(obj(send("PATCH", "/group-chats/$groupId", body), "group") ?: JSONObject())
}

suspend fun Api.uploadGroupPhoto(groupId: Long, file: File, mime: String): GroupInfo {
    // The uploaded part always uses the file's own name.
    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("photo", file.name, file.asRequestBody(mime.toMediaType()))
    val req = builder("/group-chats/$groupId/photo").post(body.build())
    return GroupInfo.from(obj(exec(req), "group") ?: JSONObject())
}

suspend fun Api.removeGroupPhoto(groupId: Long): GroupInfo =
    GroupInfo.from(obj(send("DELETE", "/group-chats/$groupId/photo"), "group") ?: JSONObject())

/** Privacy toggles; null leaves a setting unchanged, confirm_reveal is sent only when true. */
suspend fun Api.updateGroupPrivacy(
    groupId: Long,
    preset: String? = null,
    membersVisible: Boolean? = null,
    sendPolicy: String? = null,
    joinApproval: Boolean? = null,
    inviteEnabled: Boolean? = null,
    historyVisible: Boolean? = null,
    confirmReveal: Boolean = false
): GroupInfo {
    // Each setting is added only when non-null, so an empty body changes nothing on the client
    // side.
    val body = JSONObject()
    if (preset != null) body.put("preset", preset)
    if (membersVisible != null) body.put("members_visible", membersVisible)
    if (sendPolicy != null) body.put("send_policy", sendPolicy)
    if (joinApproval != null) body.put("join_approval", joinApproval)
    if (inviteEnabled != null) body.put("invite_enabled", inviteEnabled)
    if (historyVisible != null) body.put("history_visible", historyVisible)
    // confirm_reveal is left out rather than sent as false.
    if (confirmReveal) body.put("confirm_reveal", true)
    return GroupInfo.from(obj(send("PUT", "/group-chats/$groupId/privacy", body), "group") ?: JSONObject())
}

suspend fun Api.deleteGroupChat(groupId: Long) {
    // Any reply body is discarded.
    send("DELETE", "/group-chats/$groupId")
}

// ── Members ──

suspend fun Api.groupMembers(groupId: Long, q: String? = null, page: Int = 1): MemberPage {
    // q is trimmed or nulled, and page is raised to at least 1.
    val params = mapOf("q" to apiTrimmed(q), "page" to page.coerceAtLeast(1).toString())
    return MemberPage.from(get("/group-chats/$groupId/members", params))
}

suspend fun Api.addGroupMembers(
    groupId: Long,
    userIds: List<Long> = emptyList(),
    customerIds: List<Long> = emptyList()
): MembersAddResult {
    val body = JSONObject()
    // Unlike createGroupChat, an empty list leaves its key out, so two empty lists send {}.
    if (userIds.isNotEmpty()) body.put("user_ids", apiJsonLongs(userIds))
    if (customerIds.isNotEmpty()) body.put("customer_ids", apiJsonLongs(customerIds))
    return MembersAddResult.from(send("POST", "/group-chats/$groupId/members", body))
}

/**
 * memberKey is put into the path exactly as given, and the reply's "group" object is parsed.
 */
suspend fun Api.removeGroupMember(groupId: Long, memberKey: String): GroupInfo =
    GroupInfo.from(obj(send("DELETE", "/group-chats/$groupId/members/$memberKey"), "group") ?: JSONObject())

/**
 * Returns the member as the reply's "member" object describes it.
 */
suspend fun Api.setGroupMemberRole(groupId: Long, memberKey: String, role: String): MemberRef =
    MemberRef.from(obj(send("POST", "/group-chats/$groupId/members/$memberKey/role",
        JSONObject().put("role", role)), "member") ?: JSONObject())

suspend fun Api.leaveGroup(groupId: Long) {
    // Any reply body is discarded.
    send("POST", "/group-chats/$groupId/leave")
}

/**
 * Reads the current invite from the "invite" object.
 */
suspend fun Api.groupInvite(groupId: Long): InviteInfo =
    InviteInfo.from(obj(get("/group-chats/$groupId/invite"), "invite") ?: JSONObject())

/**
 * Asks the server to reset the invite and returns the invite from the reply.
 */
suspend fun Api.resetGroupInvite(groupId: Long): InviteInfo =
    InviteInfo.from(obj(send("POST", "/group-chats/$groupId/invite/reset"), "invite") ?: JSONObject())

// ── Join requests ──

suspend fun Api.groupJoinRequests(groupId: Long, status: String = "pending"): Pair<List<JoinRequestItem>, Int> {
    // status defaults to "pending". The second value of the pair is pending_count, which is 0 when
    // absent.
    val r = get("/group-chats/$groupId/requests", mapOf("status" to status))
    return Pair(
        arr(r, "requests").mapObjects { JoinRequestItem.from(it) },
        int(r, "pending_count", 0)
    )
}

/**
 * approve=true sends "approve" and false sends "reject".
 */
suspend fun Api.handleJoinRequest(groupId: Long, requestId: Long, approve: Boolean): JoinRequestItem =
    JoinRequestItem.from(obj(send("POST", "/group-chats/$groupId/requests/$requestId",
        JSONObject().put("action", if (approve) "approve" else "reject")), "request") ?: JSONObject())

// ── Group gallery + in-group search ──

suspend fun Api.groupMedia(groupId: Long, kind: String, before: Long? = null, limit: Int = 30): GalleryPage {
    // before is sent only when it is positive, and limit is clamped to 1..60.
    val params = mapOf(
        "kind" to kind,
        "before" to (before?.takeIf { it > 0 }?.toString()),
        "limit" to limit.coerceIn(1, 60).toString()
    )
    return GalleryPage.from(get("/group-chats/$groupId/media", params))
}

/**
 * The query is trimmed but, unlike apiTrimmed, is not turned into null when empty.
 */
suspend fun Api.searchGroup(groupId: Long, query: String, myKey: String): List<Message> =
    arr(get("/group-chats/$groupId/search", mapOf("q" to query.trim())), "messages")
        .mapObjects { Message.fromGroup(it, myKey) }

// ── Report a group ──

suspend fun Api.reportGroup(
    groupId: Long,
    reason: String,
    details: String? = null,
    messageId: Long? = null
): Boolean {
    // reason is always sent, and details only when it is non-empty after trimming.
    val body = JSONObject().put("reason", reason)
    details?.trim()?.takeIf { it.isNotEmpty() }?.let { body.put("details", it) }
    // message_id is sent only when it is positive.
    if (messageId != null && messageId > 0) body.put("message_id", messageId)
    // Returns the reply's "duplicate" flag.
    return bool(send("POST", "/group-chats/$groupId/report", body), "duplicate")
}

// ── Staff directory ──

suspend fun Api.staffDirectory(q: String? = null): List<StaffDirEntry> =
    arr(get("/staff-directory", mapOf("q" to apiTrimmed(q))), "staff").mapObjects { StaffDirEntry.from(it) }

// ── Conversations ──

/** Paged history. around wins over before, before over after; the response's
 *  has_more / has_more_after flags drive paging. */
suspend fun Api.conversationMessages(
    convId: Long,
    before: Long? = null,
    after: Long? = null,
    around: Long? = null,
    limit: Int = 50
): MessagePage {
    // Same paging rules as group messages, but messages are parsed with Message.from and no viewer
    // key.
    val r = get("/conversations/$convId/messages", apiPaging(before, after, around, limit))
    return MessagePage(
        arr(r, "messages").mapObjects { Message.from(it) },
        bool(r, "has_more"),
        bool(r, "has_more_after")
    )
}

/** Generic file send: goes through [Api.sendMedia] with type "file". */
suspend fun Api.sendFile(
    convId: Long,
    clientUid: String,
    file: File,
    mime: String,
    fileName: String?,
    caption: String?,
    replyToId: Long?
): Message = sendMedia(convId, clientUid, "file", file, mime, null, caption, replyToId, fileName)

/** Edits a message. Returns the updated message. */
suspend fun Api.editMessage(convId: Long, messageId: Long, body: String): Message =
    Message.from(obj(send("PATCH", "/conversations/$convId/messages/$messageId",
        JSONObject().put("body", body)), "message") ?: JSONObject())

/** Deletes a message. Returns the message as sent back by the server. */
suspend fun Api.deleteMessage(convId: Long, messageId: Long): Message =
    Message.from(obj(send("DELETE", "/conversations/$convId/messages/$messageId"), "message") ?: JSONObject())

/** Pin/unpin. Returns the full pins list. */
suspend fun Api.pinMessage(convId: Long, messageId: Long, pinned: Boolean): List<PinRef> =
    apiPins(send("POST", "/conversations/$convId/messages/$messageId/pin",
        JSONObject().put("pinned", pinned)))

/**
 * Returns the full pin list for the conversation.
 */
suspend fun Api.conversationPins(convId: Long): List<PinRef> =
    apiPins(get("/conversations/$convId/pins"))

/** Mutes a conversation for the given duration (POST body {duration}). */
suspend fun Api.muteConversation(convId: Long, duration: String): Conversation =
    Conversation.from(obj(send("POST", "/conversations/$convId/mute",
        JSONObject().put("duration", duration)), "conversation") ?: JSONObject())

/** Shared-media gallery. [before] is sent only when positive. */
suspend fun Api.conversationMedia(
    convId: Long,
    kind: String,
    before: Long? = null,
    limit: Int = 30
): GalleryPage {
    // The same parameter rules as groupMedia: a positive before and a limit of 1..60.
    val params = mapOf(
        "kind" to kind,
        "before" to (before?.takeIf { it > 0 }?.toString()),
        "limit" to limit.coerceIn(1, 60).toString()
    )
    return GalleryPage.from(get("/conversations/$convId/media", params))
}

// ── Global search · starred · forward ──

/** Global search; [cursor] pages. */
suspend fun Api.searchAll(query: String, cursor: String? = null): SearchPage {
    // The query is trimmed, and a blank cursor becomes null.
    val params = mapOf(
        "q" to query.trim(),
        "cursor" to (cursor?.takeIf { it.isNotBlank() })
    )
    return SearchPage.from(get("/search", params))
}

/** Starred messages, optionally filtered by [kind]; [chatId] is sent only
 *  together with [kind] and when positive. [cursor] pages. */
suspend fun Api.stars(
    kind: String? = null,
    chatId: Long? = null,
    cursor: String? = null
): StarPage {
    // chat_id needs both a non-null kind and a positive id. For example, kind=null with chatId=7
    // sends no chat_id.
    val params = mapOf(
        "kind" to kind,
        "chat_id" to (chatId?.takeIf { kind != null && it > 0 }?.toString()),
        "cursor" to (cursor?.takeIf { it.isNotBlank() })
    )
    return StarPage.from(get("/stars", params))
}

/** Star/unstar a message. Returns the new starred state, falling back to the
 *  requested one when the response lacks it. */
suspend fun Api.setStar(kind: String, messageId: Long, starred: Boolean): Boolean =
    bool(send("POST", "/stars", JSONObject()
        .put("kind", kind)
        .put("message_id", messageId)
        .put("starred", starred)), "starred", starred)

/** Forwards a message to at most the first 5 targets. Returns the per-target results. */
suspend fun Api.forward(
    sourceKind: String,
    messageId: Long,
    targets: List<ForwardTarget>
): List<ForwardResult> {
    // Only the first 5 targets are serialized with toJson; any after that are dropped.
    val arrj = JSONArray()
    for (t in targets.take(5)) arrj.put(t.toJson())
    val body = JSONObject()
        .put("source_kind", sourceKind)
        .put("message_id", messageId)
        .put("targets", arrj)
    // Returns one ForwardResult per object in the reply's "results" array.
    return arr(send("POST", "/messages/forward", body), "results").mapObjects { ForwardResult.from(it) }
}

// ── Owner group oversight ──

/** Owner group-chat listing, filtered by [status]. [page] is 1-based. */
suspend fun Api.ownerGroupChats(
    q: String? = null,
    status: String = "active",
    page: Int = 1
): OwnerGroupPage {
    // q is trimmed or nulled, and page is raised to at least 1.
    val params = mapOf("q" to apiTrimmed(q), "status" to status, "page" to page.coerceAtLeast(1).toString())
    return OwnerGroupPage.from(get("/owner/group-chats", params))
}
