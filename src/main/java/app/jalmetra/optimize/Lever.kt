/*
 * Decodes lever descriptions from JSON into a closed set of typed levers: registry edits, drirc
 * options, container settings, engine file edits and power caps. parse reads lever_type, requires
 * a payload object, and hands off to a per-type branch that checks every entry. Each branch is
 * all-or-nothing. If any entry it reads is malformed, or nothing valid remains, the result is
 * Unknown carrying the type string. So a returned typed lever never holds only a subset of the
 * entries its branch read.
 */
package app.jalmetra.optimize

import org.json.JSONObject

sealed class Lever {

    /**
     * Wire name of the lever kind: one of the TYPE_ constants for typed levers, or the raw
     * lever_type string for Unknown.
     */
    abstract val type: String

    // Fallback for unrecognized or undecodable levers; carries only the lever type.
    data class Unknown(override val type: String) : Lever()

    /**
     * When built by parse, values is non-empty and every non-delete value has both a type and
     * data.
     */
    data class Registry(val hive: String, val key: String, val values: List<RegistryValue>) : Lever() {
        override val type: String get() = TYPE_REGISTRY
    }

    /**
     * When built by parse, options is non-empty and executable is either null or a bare name.
     */
    data class Drirc(val options: List<Pair<String, String>>, val executable: String?) : Lever() {
        override val type: String get() = TYPE_DRIRC
    }

    data class ContainerSet(val set: List<Pair<String, String>>) : Lever() {
        override val type: String get() = TYPE_CONTAINER
    }

    data class EngineFile(
        val path: String,
        val format: String,
        val encoding: String,
        val createIfMissing: Boolean,
        val ops: List<FileOp>,
        val readOnly: Boolean = false,
        val pathAlternatives: List<String> = emptyList(),
    ) : Lever() {
        override val type: String get() = TYPE_ENGINE_FILE

        // Primary path first, then the alternatives.
        val candidates: List<String> get() = listOf(path) + pathAlternatives
    }

    /**
     * Holds the step map exactly as PowerCap.parseSteps in the powercontrol package returned it.
     */
    data class PowerCap(val steps: Map<String, Int>) : Lever() {
        override val type: String get() = TYPE_POWER_CAP
    }

    companion object {
        const val TYPE_REGISTRY = "registry"
        const val TYPE_CONTAINER = "container"
        const val TYPE_DRIRC = "drirc"
        const val TYPE_POWER_CAP = "power_cap"
        const val TYPE_ENGINE_FILE = "engine_file"

        /**
         * Allowed drirc option names: letters, digits and underscores, 1 to 64 characters.
         */
        private val DRIRC_OPTION = Regex("^[A-Za-z0-9_]{1,64}$")

        /**
         * ASCII control characters.
         */
        private val CONTROL = Regex("[\\x00-\\x1f\\x7f]")

        // True when the string is at most `max` characters and holds no control characters.
        private fun plainText(s: String, max: Int) = s.length <= max && !CONTROL.containsMatchIn(s)

        /**
         * Every rejection path returns Unknown with the lever_type read first, so the kind is kept
         * even when the payload is absent or is not an object.
         */
        fun parse(o: JSONObject): Lever {
            val type = o.optString("lever_type")
            val p = o.optJSONObject("payload") ?: return Unknown(type)
            return when (type) {
                TYPE_REGISTRY -> {
                    val key = p.optStringOrNull("key") ?: return Unknown(type)
                    val raw = objects(p.optJSONArray("values"))
                    // return@mapNotNull drops only the current value, and the size check below
                    // turns any drop into rejection. For example, three values where one is a
                    // non-delete without a type gives 2 != 3, so the result is
                    // Unknown("registry").
                    val values = raw.mapNotNull {
                        // A present-but-null name would stringify to "null", so it is rejected.
                        if (!it.has("name") || it.isNull("name")) return@mapNotNull null
                        val name = it.optString("name")
                        val delete = it.optBoolean("delete", false)
                        val valueType = it.optStringOrNull("type")
                        val data = if (it.has("data") && !it.isNull("data")) it.optString("data") else null
                        // Only deletions may come without a type and data.
                        if (!delete && (valueType == null || data == null)) return@mapNotNull null
                        RegistryValue(
                            name = name,
                            type = valueType,
                            data = data,
                            delete = delete,
                            ladder = ladderOf(it),
                            lowerIs = it.optStringOrNull("lower_is"),
                            down = it.optIntOrNull("down"),
                        )
                    }
                    // A lever with any value it can't represent is dropped whole.
                    if (values.isEmpty() || values.size != raw.size) return Unknown(type)
                    // A missing or null hive falls back to HKCU, while key was already required
                    // above.
                    Registry(hive = p.optString("hive", "HKCU"), key = key, values = values)
                }

                TYPE_DRIRC -> {
                    val raw = p.optJSONObject("options") ?: return Unknown(type)
                    val names = raw.keys().asSequence().toList()
                    // Unlike the registry branch, the returns inside this inline map leave parse
                    // itself, so the first bad option ends parsing at once. For example,
                    // {"vblank_mode": "0"} passes, but a name like "my-opt" fails the pattern and
                    // yields Unknown("drirc").
                    val parsed = names.map { name ->
                        // Any invalid name, null value or non-plain value rejects the whole lever.
                        if (!DRIRC_OPTION.matches(name) || raw.isNull(name)) return Unknown(type)
                        val value = raw.optString(name)
                        if (!plainText(value, 256)) return Unknown(type)
                        name to value
                    }
                    if (parsed.isEmpty()) return Unknown(type)
                    // The executable must be a bare, plain-text name without path separators.
                    val executable = p.optStringOrNull("executable")?.also {
                        if (!plainText(it, 128) || it.contains('/') || it.contains('\\')) {
                            return Unknown(type)
                        }
                    }
                    Drirc(parsed, executable)
                }

                TYPE_CONTAINER -> {
                    val raw = objects(p.optJSONArray("set"))
                    // Entries with no key, or with an absent or null value, are dropped here and
                    // then caught by the size check. Non-string values keep their string form, so
                    // 1 becomes "1".
                    val set = raw.mapNotNull {
                        val key = it.optStringOrNull("key") ?: return@mapNotNull null
                        if (!it.has("value") || it.isNull("value")) return@mapNotNull null
                        key to it.optString("value")
                    }
                    // Any dropped entry voids the whole lever.
                    if (set.isEmpty() || set.size != raw.size) Unknown(type)
                    else ContainerSet(set)
                }

                TYPE_ENGINE_FILE -> {
                    val path = p.optStringOrNull("path") ?: return Unknown(type)
                    val raw = objects(p.optJSONArray("ops"))
                    val ops = raw.mapNotNull { FileOp.fromJson(it) }
                    // Any op that fails to parse voids the whole lever.
                    if (ops.isEmpty() || ops.size != raw.size) Unknown(type)
                    else {
                        // format has no default here, encoding falls back to "default", and both
                        // flags default to false.
                        EngineFile(
                            path = path,
                            format = p.optString("format"),
                            encoding = p.optStringOrNull("encoding") ?: "default",
                            createIfMissing = p.optBoolean("create_if_missing", false),
                            ops = ops,
                            readOnly = p.optBoolean("read_only", false),
                            pathAlternatives = strings(p.optJSONArray("path_alternatives"))
                                .filter(String::isNotBlank),
                        )
                    }
                }

                TYPE_POWER_CAP -> {
                    val steps = p.optJSONObject("steps") ?: return Unknown(type)
                    // A step block that fails the strict parse rejects the whole lever.
                    val parsed = app.jalmetra.powercontrol.PowerCap.parseSteps(steps)
                        ?: return Unknown(type)
                    PowerCap(steps = parsed)
                }

                else -> Unknown(type)
            }
        }
    }
}
