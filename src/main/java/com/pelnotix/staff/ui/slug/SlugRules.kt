package com.pelnotix.staff.ui.slug

import com.pelnotix.staff.data.Links
import com.pelnotix.staff.data.SlugCheck
import com.pelnotix.staff.data.SlugInfo

/** Keep only slug-safe characters: lowercase letters, digits and single
 *  dashes, capped at 40 characters. */
fun slugNormalize(raw: String): String {
    val sb = StringBuilder()
    for (c in raw.lowercase()) {
        val mapped = when {
            c in 'a'..'z' || c in '0'..'9' -> c
            // Spaces and underscores become dashes, so "My  Shop_" gives "my-shop-". A trailing
            // dash is kept so typing can continue; slugFormatProblem flags it.
            c == '-' || c == ' ' || c == '_' -> '-'
            else -> continue
        }
        // no leading dash, no dash run
        if (mapped == '-' && (sb.isEmpty() || sb.last() == '-')) continue
        sb.append(mapped)
        // This cap matches the upper bound in slugIsValid.
        if (sb.length >= 40) break
    }
    return sb.toString()
}

/** Human reason a slug cannot be used, or null when its shape is fine. */
fun slugFormatProblem(s: String): String? = when {
    // Empty text has no shape problem, so the status line stays blank.
    s.isEmpty() -> null
    s.startsWith("-") || s.endsWith("-") -> "Start and end with a letter or number."
    s.contains("--") -> "Do not use two dashes in a row."
    else -> null
}

fun slugIsValid(s: String): Boolean =
    s.length in 3..40 && slugFormatProblem(s) == null

/** Final URL for a candidate slug, derived from the server-built link. */
fun slugUrlFor(info: SlugInfo, newSlug: String): String {
    val url = info.url
    val current = info.slug
    return if (current.isNotEmpty() && url.endsWith(current)) {
        // The current slug suffix is swapped, so ".../c/old" with "new" becomes ".../c/new".
        url.substring(0, url.length - current.length) + newSlug
    } else {
        "${Links.website}/c/$newSlug"
    }
}

/** The fixed prefix shown inside the field: the link without its scheme. */
fun slugPrefixText(info: SlugInfo): String {
    // An empty slug leaves just the link up to where the name begins.
    val url = slugUrlFor(info, "")
    return url.removePrefix("https://").removePrefix("http://")
}

fun slugStatusOf(
    input: String,
    current: String,
    checking: Boolean,
    check: SlugCheck?,
    checkError: String?,
): SlugStatus {
    val format = slugFormatProblem(input)
    // Order matters. Shape problems show before the length hint, and the current name shows before
    // any check state.
    return when {
        input.isEmpty() -> SlugStatus("", 0, false)
        format != null -> SlugStatus(format, 2, false)
        input.length < 3 -> SlugStatus("Keep typing: at least 3 characters.", 0, false)
        input == current -> SlugStatus("This is your current link name.", 0, false)
        checking -> SlugStatus("Checking…", 0, true)
        checkError != null -> SlugStatus(checkError, 2, false)
        check != null -> when {
            check.available -> SlugStatus("Available", 1, false)
            else -> SlugStatus(check.message?.takeIf { it.isNotBlank() }
                ?: "This name is not available.", 2, false)
        }
        else -> SlugStatus("", 0, false)
    }
}
