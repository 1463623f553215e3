package app.jalmetra.shadercache

import app.jalmetra.api.ApiResult
import app.jalmetra.api.ShaderCacheApi
import app.jalmetra.api.SupportApi
import app.jalmetra.utils.Net
import java.io.File

/**
 * Asks for the remaining bytes: size 1000 with 400 held requests 600.
 */
private suspend fun extendPoolTail(
    served: ShaderCacheApi.Pool,
    partial: File,
    have: Long,
): ApiResult<Long> =
    SupportApi.downloadSignedTail(served.url, partial, have, served.size - have, Net.launchDownload)
