package com.pelnotix.staff.ui.thread

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.ui.graphics.vector.ImageVector

/** Glyphs of the voice and video call buttons. */
object CallIcons {
    val phone: ImageVector get() = Icons.Rounded.Call
    val video: ImageVector get() = Icons.Rounded.Videocam
}

/** Glyphs of the chat sheets: the customer sheet's pin and block rows, the quick-reply sheet. */
object ChatIcons {
    val Pin: ImageVector get() = Icons.Rounded.PushPin
    val Block: ImageVector get() = Icons.Rounded.Block
    val plus: ImageVector get() = Icons.Rounded.Add
    val bolt: ImageVector get() = Icons.Rounded.Bolt
}
