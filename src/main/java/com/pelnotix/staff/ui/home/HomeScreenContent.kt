/*
 * Builds the scrollable staff home screen as one column: a header, optional update and health
 * banners, an error card, a reviews summary, waiting chats, a two-column grid of shortcut tiles, a
 * seven-day chart, the owner's announcements and a tip card. HomeScreenContent receives every
 * value and callback from its caller and reads the State holders st, u and problems while
 * composing, so changes to them recompose the sections that depend on them. The code here only
 * decides which sections show and in what order, and hands the rendering to the Home* composables.
 * ReviewsAppear wraps most sections with delay values from 0 to 3, from the top down.
 */
package com.pelnotix.staff.ui.home

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.StaffStats
import com.pelnotix.staff.data.User
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.reviews.ReviewsAppear
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqSectionHeader
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.aqHeroBackground

/**
 * Holds the screen inputs as fields so invoke can compose from them; vm and st are passed on to
 * the header and error state, and a null onNewBroadcast leaves the broadcast shortcut out of the
 * grid.
 */
internal class HomeScreenContent(private val updateNewer: Boolean, private val stats: StaffStats?, private val reviewsOn: Boolean, private val u: State<User?>, private val onOpenLink: () -> Unit, private val ctx: Context, private val onNewBroadcast: (() -> Unit)?, private val onOpenCustomers: () -> Unit, private val onOpenQuickReplies: () -> Unit, private val onOpenResolved: () -> Unit, private val onOpenGroups: () -> Unit, private val online: Boolean, private val vm: HomeViewModel, private val dateLine: String, private val greeting: String, private val st: State<HomeUiState>, private val updateVersion: String, private val onOpenUpdates: () -> Unit, private val problems: MutableState<Int>, private val onOpenHealth: () -> Unit, private val onOpenReviews: () -> Unit, private val onOpenChat: (Long) -> Unit, private val tip: String) {
  @Composable
  operator fun invoke(boxScope: BoxScope) {
    // The padding comes after verticalScroll, so the 32dp bottom gap is part of the scrolled
    // content rather than a fixed margin on the viewport.
    Column(
          horizontalAlignment = Alignment.Start,
          verticalArrangement = Arrangement.Top,
          modifier =
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom
          = 32.dp),
        ) {
          // The hero background is applied before the status-bar inset padding, so it draws under
          // the status bar while the header content sits below it.
          Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
                modifier =
                  Modifier.fillMaxWidth().then(
                            if (Aq.heroHeaders) Modifier.aqHeroBackground() else Modifier
                          ).windowInsetsPadding(WindowInsets.statusBars).padding(top = 10.dp),
              ) {
                ReviewsAppear(delay = 0, content = {
                  HomeScreenHeader(online = online, vm = vm, dateLine = dateLine, u = u, greeting
                  = greeting, stats = stats, st = st)
                })
              }
          if (updateNewer)
          ReviewsAppear(delay = 1, content = {
            HomeScreenUpdateBanner(version = updateVersion, onOpenUpdates = onOpenUpdates)
          })
          // The health banner appears only for a positive problem count; zero hides it.
          if (problems.value > 0)
          ReviewsAppear(delay = 1, content = {
            HomeScreenHealthBanner(onOpenHealth = onOpenHealth, problems = problems)
          })
          // The error card needs both a null stats and a finished load, so a first load that has
          // no stats yet shows no error.
          if (stats == null && !st.value.loading)
          AqCard {
                HomeErrorState(vm = vm, st = st)
              }
          if (reviewsOn)
          ReviewsAppear(delay = 2, content = {
            HomeSummarySection(user = u, stats = stats, onOpenReviews = onOpenReviews)
          })
          ReviewsAppear(delay = 3, content = {
            HomeWaitingSection(onOpenChat = onOpenChat, st = st)
          })
          AqSectionHeader(title = "Shortcuts")
          val shortcuts = ArrayList<HomeShortcutItem>()
          // The click lambda is remembered with u, onOpenLink and ctx as keys, so it is rebuilt
          // only when one of them changes, and it reads u.value when tapped rather than when
          // composed.
          val share = HomeShortcutItem(icon = AqIcons3.share, tone = AqTone.Accent, title
          = "Share my link", subtitle = "Customers start a chat", onClick = remember(u,
          onOpenLink, ctx) {
            {
                // Without a slug there is no link to share yet, so open the link setup instead.
                val slug = u.value?.slug
                // The base has any trailing slashes trimmed before "/c/" and the slug are added,
                // so a slug "ana" always gives a single slash before c. A null, empty or
                // whitespace-only slug goes to onOpenLink instead.
                if (!slug.isNullOrBlank()) homeShareLink(ctx, "${"https://links.example".trimEnd('/')}/c/$slug") else onOpenLink()
              }
          })
          shortcuts.add(share)
          if (onNewBroadcast != null) {
                  val broadcast = 
                    HomeShortcutItem(icon = AqIcons3.megaphone, tone = AqTone.Secondary, title
                  = "New broadcast", subtitle = "Message many at once", onClick
                  = onNewBroadcast)
                  shortcuts.add(broadcast)
                }
          // When stats is present the subtitle comes from homeCustomersText with the customer
          // count; otherwise it uses the generic text.
          val customers = 
            HomeShortcutItem(icon = AqIcons3.users, tone = AqTone.Info, title
          = "Customers", subtitle = stats?.let { homeCustomersText(it.customers) } ?:
          "Everyone you chat with", onClick = onOpenCustomers)
          shortcuts.add(customers)
          val quickReplies = 
            HomeShortcutItem(icon = AqIcons3.zap, tone = AqTone.Warning, title
          = "Quick replies", subtitle = "Answers in one tap", onClick = onOpenQuickReplies)
          shortcuts.add(quickReplies)
          val resolved = 
            HomeShortcutItem(icon = AqIcons3.checkCircle, tone = AqTone.Success, title
          = "Resolved", subtitle = "Chats you closed", onClick = onOpenResolved)
          shortcuts.add(resolved)
          val labels = 
            HomeShortcutItem(icon = AqIcons3.label, tone = AqTone.Accent, title
          = "Labels", subtitle = "Sort your customers", onClick = onOpenGroups)
          shortcuts.add(labels)
          // There are five tiles, or six with broadcast. chunked(2) turns six into three full
          // rows, while five leaves a last row with one tile, which the spacer below keeps at half
          // width.
          for (rows in shortcuts.chunked(2)) {
            Row(
                      horizontalArrangement = Arrangement.spacedBy(10.dp),
                      verticalAlignment = Alignment.Top,
                      modifier =
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 5.dp),
                    ) {
                      for (s in rows) {
                        HomeShortcutTile(item = s, modifier = Modifier.weight(1f))
                      }
                      // Keeps a lone tile at half width in the last row.
                      if (rows.size == 1) Spacer(modifier = Modifier.weight(1f))
                    }
          }
          // The chart section and its header are left out entirely while stats is null.
          if (stats != null) {
                AqSectionHeader(title = "New chats, last 7 days")
                AqCard(horizontalPadding = 18.dp, verticalPadding = 18.dp) {
                    HomeWeekSection(stats = stats)
                  }
              }
          AqSectionHeader(title = "From your owner")
          if (st.value.announcements.isEmpty())
          AqCard {
                HomeScreenEmptyAnnouncements(st = st)
              }
          else {
                      // Id of the expanded announcement, 0 when none is expanded.
                      val expanded = remember { mutableStateOf(0L) }
                      for (a in st.value.announcements) {
                    // The toggle is remembered per announcement. If 5 is expanded, tapping 7 sets
                    // it to 7 and collapses 5, and tapping 7 again sets it back to 0.
                    HomeAnnouncementCard(a, expanded.value == a.id, remember(a) {
            {
                expanded.value = if (expanded.value == a.id) 0L else a.id
                Unit
              }
          })
              }
                    }
          // The tip card is always composed as the last item of the column.
          AqCard {
            HomeScreenTipCard(tip = tip)
          }
        }
  }
}
