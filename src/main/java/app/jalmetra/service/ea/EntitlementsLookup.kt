package app.jalmetra.service.ea

import android.content.Context

internal class EntitlementsLookup(
    val ctx: Context,
    val groups: List<String>,
    val items: List<String>,
    val includeChildren: Boolean,
) {
    /**
     * All filters go straight to EaEntitlements.query; nothing is filtered or ordered here.
     */
    suspend fun run(): List<EaEntitlements.Entitlement> =
        EaEntitlements.query(ctx, groups, items, includeChildren)
}
