package com.pelnotix.staff.ui.search

import com.pelnotix.staff.data.ChatRef
import com.pelnotix.staff.data.SearchHit

/** Search hits grouped by chat. */
internal class SearchGroup(val chat: ChatRef, val hits: List<SearchHit>)
