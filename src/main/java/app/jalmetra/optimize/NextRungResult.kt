package app.jalmetra.optimize

/** Outcome of asking the server for the next rung. */
sealed class NextRungResult {
    /**
     * Wraps every status, not only a served rung; branch on [NextRungResponse.status].
     */
    data class Answered(val response: NextRungResponse) : NextRungResult()

    /** No account is signed in. */
    data object SignedOut : NextRungResult()

    /** The request did not produce a usable answer. */
    data object Failed : NextRungResult()
}
