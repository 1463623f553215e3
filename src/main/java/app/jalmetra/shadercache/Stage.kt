/*
 * Passes the staging arguments unchanged, in the same order, to FossilizeManager.stagePools and
 * returns its result.
 */
package app.jalmetra.shadercache

import android.content.Context
import app.jalmetra.data.DownloadInfo

internal suspend fun stage(
    appContext: Context,
    downloadInfo: DownloadInfo,
    containerId: String,
    game: String,
    generation: Int,
) = FossilizeManager.stagePools(appContext, downloadInfo, containerId, game, generation)
