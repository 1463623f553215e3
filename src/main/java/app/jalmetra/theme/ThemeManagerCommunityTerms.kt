package app.jalmetra.theme

/** The community terms, fetched once and then cached. */
internal suspend fun ThemeManager.communityTerms(): CommunityTerms? {
  // A null result is never cached, so it is fetched again next time.
  communityTermsCache?.let { return it }
  val t = community.terms()
  communityTermsCache = t
  return t
}
