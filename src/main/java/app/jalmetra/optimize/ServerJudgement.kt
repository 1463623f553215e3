/*
 * Parses the server's judgement of a change and accepts it only when its result is one of five
 * known values. The remaining fields are optional and are passed through.
 */
package app.jalmetra.optimize

import org.json.JSONObject

/**
 * Judgement returned by the server; [result] is one of the known result values.
 */
data class ServerJudgement(
    val result: String,
    val reason: String?,
    val afterCardKind: String?,
    val deltas: JSONObject?,
) {
    companion object {
        private val RESULTS = setOf(
            "helped", "no_change",
            "worse", "crash",
            "not_comparable",
        )

        fun parse(o: JSONObject?): ServerJudgement? {
            o ?: return null
            // A missing result and an unknown one both make the whole judgement null, so callers
            // never see a result outside RESULTS.
            val result = o.optStringOrNull("result")?.takeIf { it in RESULTS } ?: return null
            return ServerJudgement(
                result = result,
                reason = o.optStringOrNull("reason"),
                afterCardKind = o.optStringOrNull("after_card_kind"),
                deltas = o.optJSONObject("deltas"),
            )
        }
    }
}
