package app.jalmetra.service.ea

// Fetch an opaque launch token for this session.
private suspend fun fetchOpaqueToken(session: EaLaunchSession): String {
    // Only the session's context is used; auth failures propagate uncaught.
    return EaAuthManager.opaqueLaunchToken(session.context)
}
