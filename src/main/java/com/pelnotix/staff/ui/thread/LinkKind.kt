/*
 * The three kinds of tappable link a message body can hold.
 */
package com.pelnotix.staff.ui.thread

enum class LinkKind { Url, Email, Phone }
