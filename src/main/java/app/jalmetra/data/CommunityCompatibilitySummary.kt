package app.jalmetra.data

/** A game's community verdict; until the reports are loaded, [verdictLoaded] is false. */
data class CommunityCompatibilitySummary(
    val verdict: CommunityCompatibilityVerdict = CommunityCompatibilityVerdict.UNKNOWN,
    val verdictLoaded: Boolean = false,
)
