package com.pelnotix.staff.ui.owner

import org.json.JSONObject

/**
 * The save payload built from a draft, together with per-field validation errors.
 */
internal class OwnerSettingsPatch(val json: JSONObject, val errors: Map<String, String>)
