package com.pelnotix.staff.ui.thread

import com.pelnotix.staff.data.Message

/** File-related state handed to the thread screen. */
class ThreadFiles(
    /** Progress (0..1) per message id. */
    val progress: Map<Long, Float>,
    /** Open a tapped file. */
    val open: (Message) -> Unit
)
