package app.jalmetra.optimize

import org.json.JSONArray
import org.json.JSONObject

// Readers for the optimize server's JSON: a key that is absent or JSON null reads as null (where
// org.json's opt* would give "" or 0), and arrays read as Kotlin lists. Each has an extension form
// and a plain form; callers use both.

fun JSONObject.optStringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) optString(key) else null

@JvmName("optStringOrNullOf")
fun optStringOrNull(o: JSONObject, key: String): String? = o.optStringOrNull(key)

/** The number at [key] as an Int; a value that isn't a number reads as null. */
fun JSONObject.optIntOrNull(key: String): Int? =
    if (has(key) && !isNull(key)) (opt(key) as? Number)?.toInt() ?: optString(key).toIntOrNull() else null

@JvmName("optIntOrNullOf")
fun optIntOrNull(o: JSONObject, key: String): Int? = o.optIntOrNull(key)

fun JSONObject.optLongOrNull(key: String): Long? =
    if (has(key) && !isNull(key)) (opt(key) as? Number)?.toLong() ?: optString(key).toLongOrNull() else null

@JvmName("optLongOrNullOf")
fun optLongOrNull(o: JSONObject, key: String): Long? = o.optLongOrNull(key)

/** The number at [key]; NaN and infinities read as null. */
fun JSONObject.optDoubleOrNull(key: String): Double? =
    if (has(key) && !isNull(key)) {
        ((opt(key) as? Number)?.toDouble() ?: optString(key).toDoubleOrNull())?.takeIf { it.isFinite() }
    } else {
        null
    }

@JvmName("optDoubleOrNullOf")
fun optDoubleOrNull(o: JSONObject, key: String): Double? = o.optDoubleOrNull(key)

/** A JSON boolean at [key]; anything else reads as null. */
fun JSONObject.optBooleanOrNull(key: String): Boolean? =
    if (has(key) && !isNull(key)) opt(key) as? Boolean else null

@JvmName("optBooleanOrNullOf")
fun optBooleanOrNull(o: JSONObject, key: String): Boolean? = o.optBooleanOrNull(key)

/** The array's strings; other elements are skipped, and no array reads as an empty list. */
fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { opt(it) as? String }

@JvmName("stringsOf")
fun strings(a: JSONArray?): List<String> = a.strings()

/** The array's objects; other elements are skipped. */
fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

@JvmName("objectsOf")
fun objects(a: JSONArray?): List<JSONObject> = a.objects()

/** The array's numbers as Ints; other elements are skipped. */
fun ints(a: JSONArray?): List<Int> =
    if (a == null) emptyList() else (0 until a.length()).mapNotNull { (a.opt(it) as? Number)?.toInt() }

/** Per-window work figures: a position keeps its place as null where the value is missing. */
fun works(a: JSONArray?): List<Double?> =
    if (a == null) emptyList() else (0 until a.length()).map { i ->
        (a.opt(i) as? Number)?.toDouble()?.takeIf { it.isFinite() }
    }

/** Per-window counts: a missing or negative count reads as 0, so positions stay aligned. */
fun counts(a: JSONArray?): List<Int> =
    if (a == null) emptyList() else (0 until a.length()).map { i -> ((a.opt(i) as? Number)?.toInt() ?: 0).coerceAtLeast(0) }

/** The value ladder a lever steps down (`ladder`), or null when it has none. */
fun JSONObject.ladderOf(): List<String>? =
    optJSONArray("ladder")?.let { arr -> (0 until arr.length()).map { arr.opt(it).toString() } }?.takeIf { it.isNotEmpty() }

@JvmName("ladderOfOf")
fun ladderOf(o: JSONObject): List<String>? = o.ladderOf()
