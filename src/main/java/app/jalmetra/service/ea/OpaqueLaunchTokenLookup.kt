package app.jalmetra.service.ea

import android.content.Context

internal class OpaqueLaunchTokenLookup(val ctx: Context) {
    /**
     * Returns a non-null String, unlike the access-token lookups, whose result may be null.
     */
    suspend fun run(): String = EaAuthManager.opaqueLaunchToken(ctx)
}
