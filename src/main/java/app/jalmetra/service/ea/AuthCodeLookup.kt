package app.jalmetra.service.ea

import android.content.Context

internal class AuthCodeLookup(val ctx: Context, val clientId: String, val m: EaLsxServer.Msg) {
    suspend fun run(): String? {
        // Scope is the message's "Scope" attribute and is passed on as null when the message lacks
        // it.
        val scope = m.attrs["Scope"]
        return EaAuthManager.authCodeFor(ctx, clientId, scope)
    }
}
