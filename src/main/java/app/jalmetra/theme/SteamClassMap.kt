package app.jalmetra.theme

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * A map of Steam CSS class UIDs -> stable, readable names (`module_class`).
 *
 * [readable] walks:
 *   1. explicit [names] entry
 *   2. bare short global name, or a readable name with a trailing `_` -> kept / trimmed
 *   3. hashed -> content hash stripped to `module_class`
 *   4. opaque UIDs -> kept as-is, flagged [How.OPAQUE_UNMAPPED]
 *   5. anything else -> kept as-is
 */
class SteamClassMap(val names: Map<String, String> = emptyMap()) {
    /** Where a UID's readable name came from. */
    enum class How { GLOBAL, MAPPED, REGEX, OPAQUE_UNMAPPED }

    /** (name, how) for a raw UID, following the promotion ladder. Pure/deterministic. */
    fun readable(cls: String): Pair<String, How> {
        // 1. explicit override.
        names[cls]?.let { return it to How.MAPPED }
        // 2. already stable: a bare global (`theme`, `searchbox`).
        if (!cls.contains('_') && cls.length < 17) return cls to How.GLOBAL
        // 3. hashed: drop the trailing content hash.
        HASHED.matchEntire(cls)?.let { m -> return "${m.groupValues[1]}_${m.groupValues[2]}" to How.REGEX }
        // Checked after HASHED, so a trailing-underscore name whose last five characters also fit
        // the hash shape is stripped as hashed instead. Example: `abc12_Header_` becomes
        // `abc12_Header`.
        if (cls.endsWith("_") && READABLE.matches(cls.dropLast(1))) return cls.dropLast(1) to How.GLOBAL
        // 4. opaque names are kept as-is but flagged.
        if (isOpaque(cls)) return cls to How.OPAQUE_UNMAPPED
        // Long names without a digit, or too long for the opaque shape, end up here and count as
        // stable.
        return cls to How.GLOBAL
    }

    /** The map as a `{ uid: name }` JSON object. */
    fun toJson(): String = JsonObject(names.mapValues { JsonPrimitive(it.value) }).toString()

    companion object {
        val EMPTY = SteamClassMap()

        // Hashed CSS module class: `<modulehash>_<classname>_<contenthash>` (5-char content hash).
        private val HASHED = Regex("^([a-z0-9]+)_([A-Za-z0-9_-]+?)_([A-Za-z0-9_-]{5})$")
        /** Opaque UID shape: optional leading `_`, then 17–26 identifier characters. */
        private val OPAQUE = Regex("^_?[A-Za-z0-9_-]{17,26}$")
        // Already-readable module class: `<modulehash>_<name>`.
        private val READABLE = Regex("^([a-z0-9]+)_([A-Za-z0-9_-]+)$")
        // The digit requirement keeps long plain words from being flagged opaque.
        private val DIGIT = Regex("\\d")

        /** True for an opaque-shaped name that contains a digit and isn't a hashed module class. */
        fun isOpaque(name: String): Boolean =
            OPAQUE.matches(name) && DIGIT.containsMatchIn(name) && !HASHED.matches(name)

        /**
         * Parse a stable map (a JSON object `{ uid: readableName }`). Values that aren't
         * primitives with content are ignored; a non-object root yields [EMPTY].
         */
        fun fromJson(text: String): SteamClassMap {
            // Malformed JSON throws from the parser; only a valid non-object root returns EMPTY.
            val obj = Json.parseToJsonElement(text) as? JsonObject ?: return EMPTY
            val m = HashMap<String, String>(obj.size * 2)
            // Null, array and object values are dropped without error.
            for ((k, v) in obj) {
                (v as? JsonPrimitive)?.contentOrNull?.let { m[k] = it }
            }
            return SteamClassMap(m)
        }

        /**
         * Reduce an accumulated stable-name set (`{ uid -> [name, ...] }`) to a single
         * readable name per member name:
         * 1. PROMOTE any observed readable name. 2. MAP an unseen hashed UID via a known module
         * prefix. 3. DROP UIDs with no readable name. 4. SKIP names that aren't whitelisted roles.
         * 5. VETO bare names that are shared by more than one UID.
         */
        fun reduceStableJson(text: String): SteamClassMap {
            val obj = Json.parseToJsonElement(text) as? JsonObject ?: return EMPTY
            // uid -> list of observed names.
            val accum = HashMap<String, List<String>>(obj.size * 2)
            for ((uid, v) in obj) {
                // A UID with an empty array stays in accum but never resolves, so rule 3 drops it.
                val arr = v as? JsonArray ?: continue
                accum[uid] = arr.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            }

            // Rule 1 (promote) + rule 2 (prefix) are built from readable names.
            val resolved = HashMap<String, String>() // uid -> readable name
            val prefixToName = HashMap<String, String>() // uid hash prefix -> readable module
            // Example: names `abc12_Header` and `abc12_Header_x9Yz1` resolve to `abc12_Header`,
            // because the second is the base plus `_` and five characters. The first qualifying
            // name wins.
            for ((uid, names) in accum) {
                // A readable member is `prefix_X` where a full member `prefix_X_<5-char hash>` exists;
                // this rejects a hashed UID itself and prefix groups without a per-member hash suffix.
                val readable = names.firstOrNull { base ->
                    READABLE.matches(base) && !base.endsWith("_") &&
                        names.any { it.startsWith("${base}_") && it.length == base.length + 6 }
                } ?: continue
                resolved[uid] = readable
                // Maps the UID's own prefix to the readable name's prefix. When UIDs conflict, the
                // first in HashMap order wins, and that order is unspecified.
                prefixToName.putIfAbsent(uid.substringBefore('_'), readable.substringBefore('_'))
            }
            // Number of UIDs using each bare name (for the rule 5 veto).
            val bareCount = HashMap<String, Int>()
            // toSet counts a UID once even if it lists a bare name repeatedly.
            for (names in accum.values) for (n in names.toSet()) {
                if (!n.contains('_') && n.length < 17) bareCount[n] = (bareCount[n] ?: 0) + 1
            }

            val out = HashMap<String, String>()
            for ((uid, names) in accum) {
                // Example: with `q7x` mapped to `abc12`, uid `q7x_Button_ab12C` becomes
                // `abc12_Button_ab12C`; the hash suffix is kept.
                val readable = resolved[uid] ?: run {
                    // Rule 2: map an unseen hashed UID via a known module prefix.
                    if (!uid.contains('_')) null
                    else prefixToName[uid.substringBefore('_')]?.let { "${it}_${uid.substringAfter('_')}" }
                } ?: continue // no readable name + not mappable -> drop (rule 3)
                if (SteamClassRoles.roleOf(readable) == null &&
                    !SteamClassRoles.isExtraInteresting(readable)
                ) continue // rule 4: suppress names not whitelisted
                for (n in names) {
                    // Skip readable names carrying a trailing `_`.
                    if (n.endsWith("_") && READABLE.matches(n.dropLast(1))) continue
                    if (!n.contains('_') && n.length < 17) {
                        // Rule 5: keep a bare name only if exactly one UID uses it.
                        if (bareCount[n] != 1) continue
                    }
                    // Keys are observed names, not UIDs. When two UIDs claim one name, the first
                    // in iteration order keeps it.
                    out.putIfAbsent(n, readable)
                }
            }
            return SteamClassMap(out)
        }
    }
}
