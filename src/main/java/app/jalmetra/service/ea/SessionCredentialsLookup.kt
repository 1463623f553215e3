package app.jalmetra.service.ea

internal class SessionCredentialsLookup(val session: EaLaunchSession) {
    /**
     * A null result is passed through, so callers must handle missing launch credentials.
     */
    suspend fun run(): EaCredentials? {
        return EaAuthManager.launchCredentials(session.context)
    }
}
