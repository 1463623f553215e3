package app.jalmetra.mods

private class ValidAccessTokenProvider : suspend (Boolean, String?) -> String? {
    override suspend fun invoke(forceRefresh: Boolean, rejectedAccessToken: String?): String? =
        NexusAuthManager.getValidAccessToken(forceRefresh, rejectedAccessToken)
}
