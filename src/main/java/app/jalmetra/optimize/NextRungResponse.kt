package app.jalmetra.optimize

import org.json.JSONObject

/**
 * The server's answer to "what should I try next?".
 *
 * [status] is one of the `STATUS_*` constants; [rung] carries what to test when one was served,
 * and [retryAfterSec] says when to ask again, if the server stated it.
 */
data class NextRungResponse(
    val status: String,
    /** The `message_id` the server attached to this answer. */
    val messageId: String?,
    val rung: Rung?,
    val entitlement: Entitlement? = null,
    /** Pack version that answered. */
    val rulesVersion: String? = null,
    val retryAfterSec: Int? = null,
    /**
     * The server's statement of what settings the served rung builds. Null when absent, or
     * when it could not be parsed.
     */
    val verdictServer: ServerVerdict? = null,
    /** The engine's own structured account of this rung, carried through verbatim. */
    val expected: OptimizeEvidence.Expected? = null,
) {
    /** Best available identity for the pack that answered. */
    val effectiveRulesVersion: String?
        get() = rulesVersion ?: rung?.rulesVersion

    /**
     * True for both "nothing to do" statuses, [STATUS_NO_RULE] and [STATUS_NOT_SETTINGS].
     * Callers that need the distinction read [status] directly.
     */
    val hasNothing: Boolean
        get() = status == STATUS_NO_RULE || status == STATUS_NOT_SETTINGS

    /**
     * These strings are compared with the raw `status` text, so they must match the server's
     * wording exactly. An unknown status matches none of them and leaves [hasNothing] false.
     */
    companion object {
        const val STATUS_RUNG = "rung"
        const val STATUS_NOT_SETTINGS = "not_settings"
        const val STATUS_NO_RULE = "no_rule"
        const val STATUS_EXHAUSTED = "exhausted"
        const val STATUS_CAP_QUESTION = "cap_question"
        const val STATUS_ENTITLEMENT_REQUIRED = "entitlement_required"

        /**
         * A missing `status` parses as an empty string; a negative `retry_after_s` is dropped,
         * and a `verdict_server` that fails to parse becomes null.
         */
        fun parse(json: JSONObject): NextRungResponse =
            NextRungResponse(
                status = json.optString("status"),
                messageId = json.optStringOrNull("message_id"),
                rung = Rung.parse(json.optJSONObject("rung")),
                entitlement = Entitlement.fromJson(json.optJSONObject("entitlement")),
                rulesVersion = json.optStringOrNull("rules_version"),
                retryAfterSec = json.optIntOrNull("retry_after_s")?.takeIf { it >= 0 },
                verdictServer = runCatching {
                    // runCatching keeps a malformed `verdict_server` from failing the whole parse.
                    // The other fields still come through, and only this one is lost.
                    ServerVerdict.parse(json.optJSONObject("verdict_server"))
                }.getOrNull(),
                expected = OptimizeEvidence.Expected.parse(json.optJSONObject("expected")),
            )
    }
}
