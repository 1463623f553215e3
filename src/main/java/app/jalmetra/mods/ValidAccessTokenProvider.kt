package app.jalmetra.mods

internal class ValidAccessTokenProvider : suspend (Boolean, String?) -> String? {
    override suspend fun invoke(forceRefresh: Boolean, rejectedAccessToken: String?): String? =
        NexusAuthManager.getValidAccessToken(forceRefresh, rejectedAccessToken)
}
