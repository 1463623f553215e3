package app.jalmetra.optimize

import org.json.JSONArray
import org.json.JSONObject

/**
 * The settings step of a `cfg.` rung: the raw `step` field when present, else the `.sN`
 * suffix of the rung id.
 */
fun settingsStep(rungId: String, raw: JSONObject?): Int? {
    if (!rungId.startsWith("cfg.")) return null
    // The explicit step field wins; otherwise "cfg.x.s3" yields 3.
    return raw?.optIntOrNull("step") ?: SETTINGS_STEP.find(rungId)?.groupValues?.get(1)?.toIntOrNull()
}

private val SETTINGS_STEP = Regex("""\.s(\d+)$""")

/** Signal identity must not care about key order: the same JSON from two composers is one signal. */
fun canonicalJson(value: Any?): String = when (value) {
    null, JSONObject.NULL -> "null"
    is JSONObject -> value.keys().asSequence().sorted().joinToString(",", "{", "}") {
        JSONObject.quote(it) + ":" + canonicalJson(value.opt(it))
    }
    is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonicalJson(value.opt(it)) }
    is String -> JSONObject.quote(value)
    else -> value.toString()
}
