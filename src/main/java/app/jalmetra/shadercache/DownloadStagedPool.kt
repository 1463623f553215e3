package app.jalmetra.shadercache

import android.content.Context

import app.jalmetra.R
import app.jalmetra.api.ShaderCacheApi
import app.jalmetra.api.SupportApi
import app.jalmetra.data.DownloadInfo
import app.jalmetra.utils.Net

import java.io.File

import kotlin.jvm.internal.Ref

/** Download a served pool to the partial file and report the
 *  progress percentage as the download's status message. */
internal suspend fun downloadStagedPool(
    served: ShaderCacheApi.Pool,
    partial: File,
    shown: Ref.IntRef,
    downloadInfo: DownloadInfo,
    context: Context,
) = SupportApi.downloadSigned(
    served.url,
    partial,
    served.size.takeIf { it > 0L } ?: (256L shl 20),
    Net.launchDownload,
) { fraction ->
    val percent = (fraction * 100f).toInt()
    // toInt truncates, so fraction 0.425 shows 42; later callbacks still at 42 post nothing.
    if (percent != shown.element) {
        // Store the percent before posting so repeated values are skipped.
        shown.element = percent
        downloadInfo.updateStatusMessage(
            context.getString(R.string.shader_cache_preparing_progress, percent),
        )
    }
}
