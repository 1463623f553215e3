package app.jalmetra.optimize

import org.json.JSONObject

/**
 * What an outcome upload hands back. A missing or unparseable judgement_server
 * parses to null.
 */
data class OutcomeAck(
    val ok: Boolean,
    val entitlement: Entitlement?,
    val judgement: ServerJudgement? = null,
) {
    companion object {
        /**
         * A null object parses to ok=false. Only the judgement parse is guarded, so an exception
         * there becomes null instead of failing the ack.
         */
        fun parse(o: JSONObject?): OutcomeAck =
            OutcomeAck(
                ok = o?.optBoolean("ok", false) == true,
                entitlement = Entitlement.fromJson(o?.optJSONObject("entitlement")),
                judgement = runCatching { ServerJudgement.parse(o?.optJSONObject("judgement_server")) }.getOrNull(),
            )
    }
}
