package app.jalmetra.theme

/** Report a malicious community theme for review. */
suspend fun reportCommunityTheme(communityId: String, reason: String, details: String) {
	// Not wrapped in op: readiness is not awaited and exceptions reach the caller unlogged.
	community.report(communityId, reason, details)
}
