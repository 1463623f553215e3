package app.jalmetra.optimize

/** The entitlement states shown as a single line of text. */
sealed class EntitlementLine {
    data class Offer(val limit: Int) : EntitlementLine()

    /** Free trial used up. */
    data class Exhausted(val limit: Int) : EntitlementLine()

    data class Trial(val used: Int, val limit: Int) : EntitlementLine()

    data class Monthly(val used: Int, val limit: Int, val resetsAt: Long?) : EntitlementLine() {
        /**
         * Also true when usage exceeds the limit, not only at equality.
         */
        val usedUp: Boolean get() = used >= limit
    }

    /** Unlimited entitlements carry no remaining count. */
    data object Unlimited : EntitlementLine()
}
