package app.jalmetra.optimize

import org.json.JSONObject

/**
 * Verdict fields the server returns.
 * All fields optional individually.
 */
data class ServerVerdict(
    val cls: String?,
    val confidence: Double?,
    val fpsCeilingReason: String?,
    val showCard: Boolean?,
    val cardKind: String?,
    val suggestedProfile: OptimizeProfile?,
    val blockReason: String?,
    /** Where the verdict came from; null if not given. */
    val source: String? = null,
) {
    companion object {
        /** blockReason for a card withheld because there are not enough samples yet. */
        const val BLOCK_NO_SAMPLES = "no_samples"

        /**
         * Only a null object yields null. Each field is parsed on its own, so any subset may be
         * absent.
         */
        fun parse(o: JSONObject?): ServerVerdict? {
            o ?: return null
            // Confidence is clamped to 0.0..1.0, so 1.5 becomes 1.0 and -0.2 becomes 0.0. A
            // suggested profile of OFF is turned into null, so OFF is never offered as a
            // suggestion.
            return ServerVerdict(
                cls = o.optStringOrNull("class"),
                confidence = o.optDoubleOrNull("confidence")?.coerceIn(0.0, 1.0),
                fpsCeilingReason = o.optStringOrNull("fps_ceiling_reason"),
                showCard = o.optBooleanOrNull("show_card"),
                cardKind = o.optStringOrNull("card_kind"),
                suggestedProfile = OptimizeProfile.fromWire(o.optStringOrNull("suggested_profile"))
                    .takeIf { it != OptimizeProfile.OFF },
                blockReason = o.optStringOrNull("block_reason"),
                source = o.optStringOrNull("source"),
            )
        }
    }
}
