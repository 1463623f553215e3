package app.jalmetra.optimize

import org.json.JSONObject

/**
 * One file operation parsed from a format spec.
 *
 * op="set"    : sets [key] in [section], either to [value] or via [ladder] / [down].
 * op="delete" : removes [key] from [section].
 *
 * [section] is the container path, or "" for top-level.
 */
data class FileOp(
    val op: String,
    val section: String,
    val key: String,
    val value: String?,
    val ladder: List<String>? = null,
    val lowerIs: String? = null,
    val onlyExisting: Boolean = false,
    val down: Int? = null,
    val create: Boolean = false,
) {
    val isDelete: Boolean get() = op == "delete"

    /**
     * Only op, section, key and value are written; ladder, lowerIs, onlyExisting, down and create
     * are not, so fromJson on this output gives their defaults.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("op", op); put("section", section); put("key", key); put("value", value ?: JSONObject.NULL)
    }

    companion object {
        fun fromJson(o: JSONObject): FileOp? {
            val op = o.optString("op")
            val key = o.optStringOrNull("key") ?: return null
            // An absent op reads as "" here and is rejected, like any other unknown op.
            if (op != "set" && op != "delete") return null
            // A present, non-null value that yields no string is kept as ""
            val value = o.optStringOrNull("value")
                ?: if (o.has("value") && !o.isNull("value")) "" else null
            if (op == "set" && value == null) return null   // malformed set: missing its value
            // A delete never keeps a value, even when the spec gives one.
            return FileOp(
                op = op,
                section = o.optStringOrNull("section") ?: "",
                key = key,
                value = if (op == "set") value else null,
                ladder = o.ladderOf(),
                lowerIs = o.optStringOrNull("lower_is"),
                onlyExisting = o.optBoolean("only_existing", false),
                down = o.optIntOrNull("down"),
                create = o.optBoolean("create", false),
            )
        }
    }
}
