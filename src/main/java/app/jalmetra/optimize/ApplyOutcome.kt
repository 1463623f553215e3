package app.jalmetra.optimize

import org.json.JSONObject

/** Result of applying the proposed ops to the config files. */
sealed class ApplyOutcome {
    /**
     * The proposed ops were applied. [appliedOps] counts the ops that were
     * written and [skippedOps] the ops that were left out.
     */
    data class Applied(
        val levers: List<JSONObject>,
        val appliedOps: Int = 0,
        val skippedOps: Int = 0
    ) : ApplyOutcome()

    /**
     * The ops were not all applied; [failedIndex] locates the failure and [reason] says why.
     */
    data class Failed(
        val leversOk: Int,
        val failedIndex: Int,
        val reason: String
    ) : ApplyOutcome()

    data class Deferred(val reason: String) : ApplyOutcome()
    /**
     * Nothing was written; [missingFiles] defaults to 0 when no file was absent.
     */
    data class NoOp(val skippedOps: Int, val missingFiles: Int = 0) : ApplyOutcome()
}
