package app.jalmetra.service.ea

import android.content.Context

internal class AccessTokenLookup(val ctx: Context) {
    /**
     * The token may be null, so callers must handle a missing access token.
     */
    suspend fun run(): String? = EaAuthManager.accessToken(ctx)
}
