package com.pelnotix.staff.ui.groupchat

import com.pelnotix.staff.data.MemberRef

/**
 * Appends a page of members, skipping any whose key is already present.
 */
fun groupInfoAppendMembers(old: List<MemberRef>, page: List<MemberRef>): List<MemberRef> {
    // Page is returned unfiltered here, with its duplicates kept.
    if (old.isEmpty()) return page
    val seen = HashSet<String?>()
    for (m in old) seen.add(m.key)
    val out = ArrayList<MemberRef>(old.size + page.size)
    out.addAll(old)
    // add is false for known keys, so repeats within page drop too.
    for (m in page) if (seen.add(m.key)) out.add(m)
    return out
}
