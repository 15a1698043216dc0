package com.pelnotix.staff.ui.common

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.automirrored.rounded.Forward
import androidx.compose.material.icons.automirrored.rounded.InsertDriveFile
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.rounded.Label
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.automirrored.rounded.Reply
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.AlternateEmail
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.CalendarToday
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CheckCircleOutline
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.DoneAll
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.Flight
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.HeadsetMic
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.HowToReg
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Inbox
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.MailOutline
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.NotificationsNone
import androidx.compose.material.icons.rounded.NotificationsOff
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.PersonOff
import androidx.compose.material.icons.rounded.PersonOutline
import androidx.compose.material.icons.rounded.PersonRemove
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material.icons.rounded.QrCode
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.RemoveCircleOutline
import androidx.compose.material.icons.rounded.Report
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarOutline
import androidx.compose.material.icons.rounded.TaskAlt
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material.icons.rounded.Upload
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material.icons.rounded.Wallpaper
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * The app's icons, named by what they stand for. Each is the rounded Material icon of that
 * meaning; the few that Material lacks (an unpin, an unstar, the check laid over the verified
 * seal) are plain stroked 24dp glyphs built by [aqGlyph]. Callers tint them.
 */
object AqIcons3 {
    val alert: ImageVector get() = Icons.Rounded.ErrorOutline
    val arrowRight: ImageVector get() = Icons.AutoMirrored.Rounded.ArrowForward
    val at: ImageVector get() = Icons.Rounded.AlternateEmail
    val back: ImageVector get() = Icons.AutoMirrored.Rounded.ArrowBack
    val bell: ImageVector get() = Icons.Rounded.NotificationsNone
    val bellOff: ImageVector get() = Icons.Rounded.NotificationsOff
    val calendar: ImageVector get() = Icons.Rounded.CalendarToday
    val camera: ImageVector get() = Icons.Rounded.PhotoCamera
    val chart: ImageVector get() = Icons.Rounded.BarChart
    val chat: ImageVector get() = Icons.Rounded.ChatBubbleOutline
    val chats: ImageVector get() = Icons.Rounded.Forum
    val check: ImageVector get() = Icons.Rounded.Check
    val checkCheck: ImageVector get() = Icons.Rounded.DoneAll
    val checkCircle: ImageVector get() = Icons.Rounded.CheckCircleOutline
    val chevron: ImageVector get() = Icons.AutoMirrored.Rounded.KeyboardArrowRight
    val chevronDown: ImageVector get() = Icons.Rounded.KeyboardArrowDown
    val clock: ImageVector get() = Icons.Rounded.Schedule
    val close: ImageVector get() = Icons.Rounded.Close
    val copy: ImageVector get() = Icons.Rounded.ContentCopy
    val download: ImageVector get() = Icons.Rounded.Download
    val edit: ImageVector get() = Icons.Rounded.Edit
    val eye: ImageVector get() = Icons.Rounded.Visibility
    val eyeOff: ImageVector get() = Icons.Rounded.VisibilityOff
    val file: ImageVector get() = Icons.AutoMirrored.Rounded.InsertDriveFile
    val fileText: ImageVector get() = Icons.Rounded.Description
    val flag: ImageVector get() = Icons.Rounded.Flag
    val forward: ImageVector get() = Icons.AutoMirrored.Rounded.Forward
    val globe: ImageVector get() = Icons.Rounded.Public
    val headset: ImageVector get() = Icons.Rounded.HeadsetMic
    val history: ImageVector get() = Icons.Rounded.History
    val home: ImageVector get() = Icons.Rounded.Home
    val image: ImageVector get() = Icons.Rounded.Image
    val inbox: ImageVector get() = Icons.Rounded.Inbox
    val info: ImageVector get() = Icons.Outlined.Info
    val key: ImageVector get() = Icons.Rounded.Key
    val label: ImageVector get() = Icons.AutoMirrored.Rounded.Label
    val link: ImageVector get() = Icons.Rounded.Link
    val lock: ImageVector get() = Icons.Rounded.Lock
    val logout: ImageVector get() = Icons.AutoMirrored.Rounded.Logout
    val mail: ImageVector get() = Icons.Rounded.MailOutline
    val megaphone: ImageVector get() = Icons.Rounded.Campaign
    val mic: ImageVector get() = Icons.Rounded.Mic
    val minusCircle: ImageVector get() = Icons.Rounded.RemoveCircleOutline
    val moon: ImageVector get() = Icons.Rounded.DarkMode
    val more: ImageVector get() = Icons.Rounded.MoreVert
    val open: ImageVector get() = Icons.AutoMirrored.Rounded.OpenInNew
    val orgMembers: ImageVector get() = Icons.Rounded.Groups
    val palette: ImageVector get() = Icons.Rounded.Palette
    val pause: ImageVector get() = Icons.Rounded.Pause
    val person: ImageVector get() = Icons.Rounded.Person
    val phone: ImageVector get() = Icons.Rounded.Call
    val pin: ImageVector get() = Icons.Rounded.PushPin
    val pinOff: ImageVector by lazy {
        aqGlyph("AqPinOff", "M9 4h6", "M10 4v5l-3 4h10l-3-4V4", "M12 13v7", "M4 4l16 16")
    }
    val plane: ImageVector get() = Icons.Rounded.Flight
    val play: ImageVector get() = Icons.Rounded.PlayArrow
    val plus: ImageVector get() = Icons.Rounded.Add
    val qr: ImageVector get() = Icons.Rounded.QrCode
    val refresh: ImageVector get() = Icons.Rounded.Refresh
    val reply: ImageVector get() = Icons.AutoMirrored.Rounded.Reply
    val search: ImageVector get() = Icons.Rounded.Search
    val send: ImageVector get() = Icons.AutoMirrored.Rounded.Send
    val settings: ImageVector get() = Icons.Rounded.Settings
    val share: ImageVector get() = Icons.Rounded.Share
    val shield: ImageVector get() = Icons.Rounded.Shield
    val shieldCheck: ImageVector get() = Icons.Rounded.VerifiedUser
    val sliders: ImageVector get() = Icons.Rounded.Tune
    val sparkle: ImageVector get() = Icons.Rounded.AutoAwesome

    /** The empty star of a rating row (and the "starred" entries). */
    val star: ImageVector get() = Icons.Rounded.StarOutline
    val starFilled: ImageVector get() = Icons.Rounded.Star
    val starOff: ImageVector by lazy {
        aqGlyph("AqStarOff", "M12 3l2.7 5.6 6.1.8-4.5 4.2 1.1 6.1L12 16.8l-5.4 2.9 1.1-6.1-4.5-4.2 6.1-.8z", "M3 3l18 18")
    }
    val starOutline: ImageVector get() = Icons.Rounded.StarOutline
    val sun: ImageVector get() = Icons.Rounded.LightMode
    val trash: ImageVector get() = Icons.Rounded.DeleteOutline
    val upload: ImageVector get() = Icons.Rounded.Upload
    val user: ImageVector get() = Icons.Rounded.PersonOutline
    val userCheck: ImageVector get() = Icons.Rounded.HowToReg
    val userMinus: ImageVector get() = Icons.Rounded.PersonRemove
    val userPlus: ImageVector get() = Icons.Rounded.PersonAdd
    val userX: ImageVector get() = Icons.Rounded.PersonOff
    val users: ImageVector get() = Icons.Rounded.Group

    /** The seal of the verified badge; [verifiedCheck] is drawn over it in white. */
    val verifiedSeal: ImageVector get() = Icons.Rounded.Verified
    val verifiedCheck: ImageVector by lazy { aqGlyph("AqVerifiedCheck", "M8.2 12.4l2.6 2.6 5-5.2") }
    val zap: ImageVector get() = Icons.Rounded.Bolt

    // Names some screens spell with a capital; they have no lower-case twin.
    val DocumentText: ImageVector get() = fileText
    val Language: ImageVector get() = Icons.Rounded.Language
    val SolidBell: ImageVector get() = Icons.Rounded.Notifications
    val Volume: ImageVector get() = Icons.AutoMirrored.Rounded.VolumeUp
    val Wallpaper: ImageVector get() = Icons.Rounded.Wallpaper

    // Capitalised spellings of the icons above. Fields, because a getter `getLock` would clash
    // with the one of `lock` on the JVM.
    @JvmField val ArrowRight: ImageVector = arrowRight
    @JvmField val At: ImageVector = at
    @JvmField val Back: ImageVector = back
    @JvmField val Bell: ImageVector = bell
    @JvmField val Calendar: ImageVector = calendar
    @JvmField val Camera: ImageVector = camera
    @JvmField val Chart: ImageVector = chart
    @JvmField val Chat: ImageVector = chat
    @JvmField val Chats: ImageVector = chats
    @JvmField val Check: ImageVector = check
    @JvmField val CheckCircle: ImageVector = checkCircle
    @JvmField val Clock: ImageVector = clock
    @JvmField val Close: ImageVector = close
    @JvmField val Copy: ImageVector = copy
    @JvmField val Download: ImageVector = download
    @JvmField val Edit: ImageVector = edit
    @JvmField val EyeOff: ImageVector = eyeOff
    @JvmField val Flag: ImageVector = flag
    @JvmField val Headset: ImageVector = headset
    @JvmField val History: ImageVector = history
    @JvmField val Home: ImageVector = home
    @JvmField val Image: ImageVector = image
    @JvmField val Inbox: ImageVector = inbox
    @JvmField val Info: ImageVector = info
    @JvmField val Key: ImageVector = key
    @JvmField val Label: ImageVector = label
    @JvmField val Link: ImageVector = link
    @JvmField val Lock: ImageVector = lock
    @JvmField val Logout: ImageVector = logout
    @JvmField val Megaphone: ImageVector = megaphone
    @JvmField val MinusCircle: ImageVector = minusCircle
    @JvmField val More: ImageVector = more
    @JvmField val Phone: ImageVector = phone
    @JvmField val Plus: ImageVector = plus
    @JvmField val Refresh: ImageVector = refresh
    @JvmField val Search: ImageVector = search
    @JvmField val Send: ImageVector = send
    @JvmField val Settings: ImageVector = settings
    @JvmField val ShieldCheck: ImageVector = shieldCheck
    @JvmField val Star: ImageVector = star
    @JvmField val StarFilled: ImageVector = starFilled
    @JvmField val Trash: ImageVector = trash
    @JvmField val Upload: ImageVector = upload
    @JvmField val User: ImageVector = user
    @JvmField val UserCheck: ImageVector = userCheck
    @JvmField val UserMinus: ImageVector = userMinus
    @JvmField val UserPlus: ImageVector = userPlus
    @JvmField val Users: ImageVector = users
    @JvmField val Zap: ImageVector = zap
}

/** The first icon set, still used by a few screens. */
object AqIcons {
    val AlertTriangle: ImageVector get() = Icons.Rounded.Warning
    val Megaphone: ImageVector get() = AqIcons3.megaphone
    val link: ImageVector get() = AqIcons3.link
    val lock: ImageVector get() = AqIcons3.lock
    val message: ImageVector get() = Icons.Rounded.Email
    val person: ImageVector get() = AqIcons3.person
    val schedule: ImageVector get() = AqIcons3.clock
}

/** The second icon set, still used by a few screens. */
object AqIcons2 {
    val report: ImageVector get() = Icons.Rounded.Report
    val taskAlt: ImageVector get() = Icons.Rounded.TaskAlt
}

/**
 * A 24dp glyph from SVG path data, drawn as a black 2-unit round-capped stroke with no fill
 * (the caller's tint colours it).
 */
private fun aqGlyph(name: String, vararg paths: String): ImageVector {
    val builder = ImageVector.Builder(name = name, defaultWidth = 24.dp, defaultHeight = 24.dp,
        viewportWidth = 24f, viewportHeight = 24f)
    for (p in paths) {
        builder.addPath(pathData = PathParser().parsePathString(p).toNodes(), fill = null,
            stroke = SolidColor(Color.Black), strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
    }
    return builder.build()
}
