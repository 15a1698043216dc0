package com.pelnotix.staff.data

import org.json.JSONArray
import org.json.JSONObject

// org.json readers shared by the models and the Api. An absent key and a JSON null both read as
// null, or as the default where one is given; numbers sent as strings are still read.

fun JSONObject.str(k: String): String? = if (isNull(k)) null else optString(k)

fun JSONObject.longOrNull(k: String): Long? = if (isNull(k)) null else when (val v = opt(k)) {
    is Number -> v.toLong()
    else -> v.toString().trim().toDoubleOrNull()?.toLong()
}

fun JSONObject.intOrNull(k: String): Int? = longOrNull(k)?.toInt()

fun JSONObject.doubleOrNull(k: String): Double? = if (isNull(k)) null else when (val v = opt(k)) {
    is Number -> v.toDouble()
    else -> v.toString().trim().toDoubleOrNull()
}

fun JSONObject.boolOrNull(k: String): Boolean? = if (isNull(k)) null else bool(k)

fun JSONObject.long(k: String, default: Long = 0L): Long = longOrNull(k) ?: default

fun JSONObject.int(k: String, default: Int = 0): Int = longOrNull(k)?.toInt() ?: default

fun JSONObject.bool(k: String, default: Boolean = false): Boolean = if (isNull(k)) default else when (val v = opt(k)) {
    is Boolean -> v
    is Number -> v.toInt() != 0
    else -> when (v.toString().trim().lowercase()) { "true", "1" -> true; "false", "0" -> false; else -> default }
}

fun JSONObject.obj(k: String): JSONObject? = optJSONObject(k)

fun JSONObject.arr(k: String): JSONArray? = optJSONArray(k)

@JvmName("strIn") fun str(o: JSONObject?, k: String): String? = o?.str(k)
@JvmName("longOrNullIn") fun longOrNull(o: JSONObject?, k: String): Long? = o?.longOrNull(k)
@JvmName("longIn") fun long(o: JSONObject?, k: String, default: Long = 0L): Long = o?.long(k, default) ?: default
@JvmName("intIn") fun int(o: JSONObject?, k: String, default: Int = 0): Int = o?.int(k, default) ?: default
@JvmName("boolIn") fun bool(o: JSONObject?, k: String, default: Boolean = false): Boolean = o?.bool(k, default) ?: default
@JvmName("objIn") fun obj(o: JSONObject?, k: String): JSONObject? = o?.obj(k)
@JvmName("arrIn") fun arr(o: JSONObject?, k: String): JSONArray? = o?.arr(k)

/** The objects of an array, mapped; entries that are not objects are skipped. */
fun <T> JSONArray?.mapObjects(f: (JSONObject) -> T): List<T> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { i -> optJSONObject(i)?.let(f) }

@JvmName("mapObjectsIn") fun <T> mapObjects(a: JSONArray?, f: (JSONObject) -> T): List<T> = a.mapObjects(f)

/** The non-null entries of an array, as strings. */
fun JSONArray?.mapStrings(): List<String> =
    if (this == null) emptyList() else (0 until length()).filter { !isNull(it) }.map { optString(it) }

fun apiJsonLongs(values: Collection<Long>): JSONArray = JSONArray().apply { values.forEach { put(it) } }

fun apiJsonStrings(values: Collection<String>): JSONArray = JSONArray().apply { values.forEach { put(it) } }
