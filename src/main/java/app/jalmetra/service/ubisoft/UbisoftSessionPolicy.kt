package app.jalmetra.service.ubisoft

/**
 * How to keep a Ubisoft Connect web session alive.
 *
 * A still-valid token can be extended. Once it has lapsed, the stored
 * rememberMeTicket is the only remaining way to get a new one.
 */
object UbisoftSessionPolicy {
    /** A token valid for at least this long needs no work. */
    private const val FRESH_ENOUGH_MS: Long = 30 * 60_000L

    enum class Step {
        /** Renewal of a token that is still valid. */
        EXTEND,

        /** Password-free renewal from the stored rememberMeTicket. */
        RENEW,
    }

    enum class Verdict {
        /** The token is still valid: keep using it. */
        USE_EXISTING,

        /** The user must sign in again. */
        SIGN_IN_AGAIN,

        /** The session could not be renewed for now: do not sign out. */
        UNAVAILABLE,
    }

    /**
     * True when at least 30 minutes (1,800,000 ms) remain. A token expiring 40 minutes from now is
     * fresh; one expiring in 20 minutes is not. A lapsed token gives a negative difference, so it
     * is never fresh.
     */
    fun isFresh(now: Long, creds: UbisoftCredentials): Boolean = creds.expiresAt - now >= FRESH_ENOUGH_MS

    /**
     * The renewal calls to make for [creds] at [now], in the order to try them.
     */
    fun steps(
        now: Long,
        creds: UbisoftCredentials,
    ): List<Step> =
        if (isFresh(now, creds)) {
            // The token has enough time left, so no call is made.
            emptyList()
        } else if (creds.expiresAt > now) {
            // The token is still valid. Extend it, and fall back to the
            // rememberMeTicket if there is one.
            buildList {
                // EXTEND comes first while the token is still valid; RENEW is only the fallback
                // tried after it.
                add(Step.EXTEND)
                if (creds.rememberMeTicket.isNotEmpty()) add(Step.RENEW)
            }
        } else {
            // The token is dead, so there is nothing to extend and the ticket is
            // the only thing left.
            if (creds.rememberMeTicket.isNotEmpty()) listOf(Step.RENEW) else emptyList()
        }

    /**
     * What to conclude when the renewal calls did not produce a new token.
     */
    fun afterFailedRefresh(
        now: Long,
        creds: UbisoftCredentials,
        extendRejected: Boolean,
        renewRejected: Boolean,
    ): Verdict =
        when {
            // The ticket itself was refused.
            renewRejected -> Verdict.SIGN_IN_AGAIN

            // The extension was refused and there is no ticket to fall back on.
            extendRejected && creds.rememberMeTicket.isEmpty() -> Verdict.SIGN_IN_AGAIN

            // A ticket exists and was not refused, so a later renewal may still work; do not sign
            // the user out.
            extendRejected -> Verdict.UNAVAILABLE

            // Nothing was refused and the token has not lapsed, so it still works.
            creds.expiresAt > now -> Verdict.USE_EXISTING

            // The token is dead and there was never a ticket to renew with.
            creds.rememberMeTicket.isEmpty() -> Verdict.SIGN_IN_AGAIN

            else -> Verdict.UNAVAILABLE
        }
}
