/*
 * Holds a key, a label and a tip as three read-only strings.
 */
package com.pelnotix.staff.push

class Maker(val key: String, val label: String, val tip: String)
