package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.pelnotix.staff.data.StaffRow
import com.pelnotix.staff.data.User
import com.pelnotix.staff.ui.common.AqIcons3

@Composable
fun ColumnScope.StaffInfoLines(row: StaffRow, isOwner: Boolean, user: User) {
    OwnerInfoLine("Last active", ownerAgo(row.lastActiveAt, "Never"), icon = AqIcons3.clock)
    OwnerInfoLine("Staff app",
        if (row.appInstalled) "Installed" else "Not installed",
        icon = AqIcons3.phone)
    OwnerInfoLine("Open reports", row.openReports.toString(),
        alert = row.openReports > 0, icon = AqIcons3.flag,
    )
    OwnerInfoLine("Groups created", row.groupsCount.toString(), icon = AqIcons3.users)
    // The join and approval lines appear only for non-owner rows.
    if (!isOwner) {
        // Any joinedVia value other than "join_link" is shown as added by you.
        OwnerInfoLine("Joined",
            if (row.joinedVia == "join_link") "With your join link"
            else "Added by you",
            icon = AqIcons3.userPlus,
        )
        OwnerInfoLine("Account status",
            when (row.approvalStatus) {
                "pending" -> "Waiting for approval"
                "rejected" -> "Declined"
                else -> "Approved"
            },
            alert = row.approvalStatus != "approved", icon = AqIcons3.userCheck,
        )
    }
    // Verification shows only when the row has a timestamp and the user is verified.
    if (row.verifiedAt != null && user.verified) {
        val verifiedAt = ownerDate(row.verifiedAt)
        // If the formatted date is empty, the line is skipped instead of showing a blank value.
        if (verifiedAt.isNotEmpty()) {
            OwnerInfoLine("Verified since", verifiedAt, icon = AqIcons3.shieldCheck)
        }
    }
}
