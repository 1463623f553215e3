package app.jalmetra.html5.fingerprint

/**
 * External game-engine candidate signature.
 */
interface CandidateSignature {
    /** Engine family this signature identifies. */
    val engineHint: String

    /** Short human-readable reason for the match. */
    val reason: String

    fun matches(root: DirectoryRef): Boolean
}

/** Known external-engine signatures. Currently empty. */
val candidateSignatures: List<CandidateSignature> = emptyList()
