/*
 * Calls the supplied sync function with "auto" as its third argument and returns its Boolean
 * result.
 */
package app.jalmetra.ui.screen.library.appscreen

import android.content.Context

internal suspend fun forceCloudSyncResult(syncCloudSaves: suspend (Context, String, String) -> Boolean, context: Context, appId: String): Boolean = syncCloudSaves(context, appId, "auto")
