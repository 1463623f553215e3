package app.jalmetra.shadercache

import app.jalmetra.api.ApiResult
import app.jalmetra.api.ShaderCacheApi
import app.jalmetra.api.SupportApi
import app.jalmetra.utils.Net
import java.io.File

/**
 * A served size of zero or less is replaced by 268435456 bytes (256 MiB).
 */
private suspend fun downloadPoolResult(
    served: ShaderCacheApi.Pool,
    partial: File,
): ApiResult<String> =
    SupportApi.downloadSigned(served.url, partial, served.size.takeIf { it > 0L } ?: 268435456L, Net.launchDownload)
