/*
 * Pairs a presence text with a live flag, with no behaviour.
 */
package com.pelnotix.staff.ui.thread

class Presence(val text: String, val live: Boolean)
