/*
 * Builds the detail lines for one staff member from a StaffRow, each drawn by OwnerInfoLine as
 * icon, muted label and value. Last active, app install state, open reports and groups created
 * always appear. Join method and account status appear only when isOwner is false. A "Verified
 * since" line appears only when the row has a verification time, the user is verified and the
 * formatted date is not empty. Passing alert as true draws the value in the danger colour.
 */
package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.StaffRow
import com.pelnotix.staff.data.User
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqType

@Composable
fun ColumnScope.StaffInfoLines(row: StaffRow, isOwner: Boolean, user: User) {
    OwnerInfoLine("Last active", ownerAgo(row.lastActiveAt, "Never"), icon = AqIcons3.clock)
    OwnerInfoLine("Staff app",
        if (row.appInstalled) "Installed" else "Not installed",
        icon = AqIcons3.phone)
    // A count above zero is flagged: 0 reads normally, while 3 shows in the danger colour.
    OwnerInfoLine("Open reports", row.openReports.toString(),
        alert = row.openReports > 0, icon = AqIcons3.flag,
    )
    OwnerInfoLine("Groups created", row.groupsCount.toString(), icon = AqIcons3.users)
    if (!isOwner) {
        // Only the exact string "join_link" counts as joining by link; any other value reads
        // "Added by you".
        OwnerInfoLine("Joined",
            if (row.joinedVia == "join_link") "With your join link"
            else "Added by you",
            icon = AqIcons3.userPlus,
        )
        // Only "pending" and "rejected" get their own text, but alert is true for any value other
        // than "approved". So "pending" and "rejected" show in the danger colour, and so does any
        // other status, even though its text reads "Approved".
        OwnerInfoLine("Account status",
            when (row.approvalStatus) {
                "pending" -> "Waiting for approval"
                "rejected" -> "Declined"
                else -> "Approved"
            },
            alert = row.approvalStatus != "approved", icon = AqIcons3.userCheck,
        )
    }
    // Both conditions must hold, so a stored verification time is not shown for a user whose
    // verified flag is false.
    if (row.verifiedAt != null && user.verified) {
        val verifiedAt = ownerDate(row.verifiedAt)
        // If ownerDate returns an empty string, the line is left out rather than drawn with a
        // blank value.
        if (verifiedAt.isNotEmpty()) {
            OwnerInfoLine("Verified since", verifiedAt, icon = AqIcons3.shieldCheck)
        }
    }
}

/** One label and value line with a leading icon; [alert] colours the value as a warning. */
@Composable
internal fun OwnerInfoLine(label: String, value: String, icon: ImageVector, alert: Boolean = false) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = Aq.textMuted)
        Spacer(Modifier.width(12.dp))
        // The label takes all spare width, which pushes the value to the end of the row.
        Text(label, style = AqType.rowSubtitle, color = Aq.muted, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(8.dp))
        Text(value, style = AqType.rowTitle, color = if (alert) Aq.dangerText else Aq.text)
    }
}
