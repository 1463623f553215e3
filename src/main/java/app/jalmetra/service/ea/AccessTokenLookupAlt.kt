package app.jalmetra.service.ea

import android.content.Context

private class AccessTokenLookupAlt(val ctx: Context) {
    /**
     * Makes the same call as AccessTokenLookup, using only the Context and nothing from any
     * message.
     */
    suspend fun run(): String? = EaAuthManager.accessToken(ctx)
}
