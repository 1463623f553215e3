package app.jalmetra.service.ea

import android.content.Context

private class SessionAccessTokenLookup(val session: EaLaunchSession) {
    /**
     * The Context comes from the session, so only the session is needed.
     */
    suspend fun run(): String? {
        val context: Context = session.context
        return EaAuthManager.accessToken(context)
    }
}
