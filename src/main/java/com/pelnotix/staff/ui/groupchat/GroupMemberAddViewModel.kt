package com.pelnotix.staff.ui.groupchat

import com.pelnotix.staff.data.CustomerRow
import com.pelnotix.staff.data.StaffDirEntry

/** Normalize a CustomerRow into the shared pick shape, deriving the status-or-country label.
 *  Stable key "c<id>". */
fun groupMemberPickOfCustomer(r: CustomerRow): GroupMemberPick {
    val c = r.customer
    // A blank country name counts as absent, leaving the label just "Customer".
    val country = c.countryName?.takeIf { it.isNotBlank() }
    val label = buildList {
        add("Customer")
        // Only the first true branch adds a tag: blocked beats online, which beats country, giving
        // e.g. "Customer · Blocked".
        when { c.blocked -> add("Blocked"); c.online -> add("Online"); country != null -> add(country) }
    }
    return GroupMemberPick(
        kind = "customer", id = c.id, name = c.displayName,
        avatarUrl = c.avatarUrl?.takeIf { it.isNotBlank() },
        subtitle = label.joinToString(" · "), online = c.online,
        verified = false, guest = c.isGuest, blocked = c.blocked,
    )
}

/** Server roster row → pick. Stable key "u<id>". */
fun groupMemberPickOfStaff(e: StaffDirEntry): GroupMemberPick = GroupMemberPick(
    kind = "user", id = e.id, name = e.name, avatarUrl = e.avatarUrl,
    subtitle = (if (e.role == "owner") "Owner" else "Staff") + if (e.online) " · Online" else "",
    online = e.online, verified = e.verified, guest = false, blocked = false,
)

/** Append a fetched page onto the accumulated list, de-duping by stable key so a pick
 *  already in the list is never added twice. */
fun groupMemberAppend(old: List<GroupMemberPick>, page: List<GroupMemberPick>): List<GroupMemberPick> {
    val seen = HashSet<String>().apply { old.forEach { add(it.key) } }
    return ArrayList<GroupMemberPick>(old.size + page.size).apply {
        addAll(old)
        // Duplicates inside the page are also dropped; the first occurrence wins and old entries
        // keep their order.
        page.forEach { if (seen.add(it.key)) add(it) }
    }
}
