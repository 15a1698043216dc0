/*
 * Picks the group or direct Message parser by whether group_id is positive.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

internal fun v23AnyMessage(o: JSONObject, myKey: String?): Message =
    if (o.long("group_id") > 0L) Message.fromGroup(o, myKey) else Message.from(o)
