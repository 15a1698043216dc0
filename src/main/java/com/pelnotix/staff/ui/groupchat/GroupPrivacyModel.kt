package com.pelnotix.staff.ui.groupchat

import com.pelnotix.staff.data.Api
import com.pelnotix.staff.data.GroupInfo
import com.pelnotix.staff.data.GroupPrivacy
import com.pelnotix.staff.data.updateGroupPrivacy

/**
 * Privacy settings-এর logic: pure transformation ([groupPrivacyApply], [groupPrivacyDiff],
 * [groupInfoMerge]) এবং [groupPrivacySend] দিয়ে API-তে change পাঠানো।
 */

/**
 * change-এ preset থাকলে ("private" / "channel" / "group") তার থেকে membersVisible ও sendPolicy
 * ঠিক করে। change-এ থাকা individual flag তার preset default-কে override করে; sendPolicy
 * "admins" না হলে "all" ধরা হয়। বাকি flag change-এ না থাকলে current মান থাকে।
 */
fun groupPrivacyApply(cur: GroupPrivacy, ch: GroupPrivacyChange): GroupPrivacy {
    // membersVisible and sendPolicy are var because a preset and then an explicit flag may each
    // set them.
    var membersVisible = cur.membersVisible
    var sendPolicy = cur.sendPolicy
    val joinApproval = ch.joinApproval ?: cur.joinApproval
    val inviteEnabled = ch.inviteEnabled ?: cur.inviteEnabled
    val historyVisible = ch.historyVisible ?: cur.historyVisible
    if (ch.preset != null) {
        // An unrecognised preset changes neither membersVisible nor sendPolicy.
        when (ch.preset) {
            "private" -> { membersVisible = false; sendPolicy = "all" }
            "channel" -> { membersVisible = false; sendPolicy = "admins" }
            "group" -> { membersVisible = true; sendPolicy = "all" }
        }
    }
    // Applied after the preset, so an explicit flag overrides the preset default.
    if (ch.membersVisible != null) membersVisible = ch.membersVisible
    // Any value other than "admins", including an unknown one, becomes "all".
    if (ch.sendPolicy != null) sendPolicy = if (ch.sendPolicy == "admins") "admins" else "all"
    // preset and summary are recomputed from the final membersVisible and sendPolicy, so they need
    // not match ch.preset.
    return GroupPrivacy(
        preset = GroupPrivacy.presetFor(membersVisible, sendPolicy),
        membersVisible = membersVisible,
        sendPolicy = sendPolicy,
        joinApproval = joinApproval,
        inviteEnabled = inviteEnabled,
        historyVisible = historyVisible,
        label = GroupPrivacy.labelFor(membersVisible, sendPolicy),
    )
}

/**
 * শুধু তখনই একটি explicit confirm লাগে যখন hidden members-এর group-কে members visible
 * বানানো হচ্ছে।
 */
fun groupPrivacyNeedsReveal(cur: GroupPrivacy, next: GroupPrivacy): Boolean =
    !cur.membersVisible && next.membersVisible

/**
 * শুধু যে key-গুলো বদলেছে সেগুলো change-এ রাখে; preset সবসময় null।
 *
 * no-op (কোনো flag বদলায়নি) হলে `null` ফেরত দেয়।
 */
fun groupPrivacyDiff(cur: GroupPrivacy, next: GroupPrivacy): GroupPrivacyChange? {
    // preset stays null so only concrete flag changes are sent.
    val ch = GroupPrivacyChange(
        preset = null,
        membersVisible = if (cur.membersVisible != next.membersVisible) next.membersVisible else null,
        sendPolicy = if (cur.sendPolicy != next.sendPolicy) next.sendPolicy else null,
        joinApproval = if (cur.joinApproval != next.joinApproval) next.joinApproval else null,
        inviteEnabled = if (cur.inviteEnabled != next.inviteEnabled) next.inviteEnabled else null,
        historyVisible = if (cur.historyVisible != next.historyVisible) next.historyVisible else null,
    )
    // No changed flag means nothing to send, so null lets the caller skip the request.
    val any = ch.membersVisible != null || ch.sendPolicy != null || ch.joinApproval != null ||
        ch.inviteEnabled != null || ch.historyVisible != null
    return if (any) ch else null
}

/** change-এর field-গুলো ও `confirmReveal` দিয়ে privacy update পাঠায়। */
suspend fun groupPrivacySend(
    api: Api,
    groupId: Long,
    ch: GroupPrivacyChange,
    confirmReveal: Boolean,
): GroupInfo = api.updateGroupPrivacy(
    groupId = groupId,
    preset = ch.preset,
    membersVisible = ch.membersVisible,
    sendPolicy = ch.sendPolicy,
    joinApproval = ch.joinApproval,
    inviteEnabled = ch.inviteEnabled,
    historyVisible = ch.historyVisible,
    confirmReveal = confirmReveal,
)

/** [groupPrivacySend] called on the [Api], as the invite screen's toggles do. */
@JvmName("groupPrivacySendOn") suspend fun Api.groupPrivacySend(groupId: Long, ch: GroupPrivacyChange, confirmReveal: Boolean): GroupInfo =
    groupPrivacySend(this, groupId, ch, confirmReveal)

/**
 * old ও fresh একই group (একই `id`) হলে fresh-এ না থাকা `createdById`, `customersCount`,
 * `pendingRequests` এবং blank `createdAt` old থেকে নেয়; নাহলে fresh-ই ফেরত দেয়।
 */
fun groupInfoMerge(old: GroupInfo?, fresh: GroupInfo): GroupInfo {
    // A different id is another group, so nothing from old may be carried over.
    if (old == null || old.id != fresh.id) return fresh
    // Only these four fall back to old; every other field comes from fresh.
    return fresh.copy(
        createdById = fresh.createdById ?: old.createdById,
        customersCount = fresh.customersCount ?: old.customersCount,
        pendingRequests = fresh.pendingRequests ?: old.pendingRequests,
        createdAt = fresh.createdAt.ifBlank { old.createdAt },
    )
}

/** [groupInfoMerge] in the receiver form the edit, info and invite view models call. */
@JvmName("groupInfoMergeInto") fun GroupInfo?.groupInfoMerge(fresh: GroupInfo): GroupInfo = groupInfoMerge(this, fresh)
