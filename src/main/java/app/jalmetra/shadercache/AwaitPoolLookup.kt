package app.jalmetra.shadercache

import app.jalmetra.api.ApiResult
import app.jalmetra.api.ShaderCacheApi

import kotlinx.coroutines.Deferred

/** Wait for the pool lookup before the caller branches on the answer. */
internal suspend fun awaitPoolLookup(
    lookup: Deferred<ApiResult<Map<String, ShaderCacheApi.Pool>>>,
) = lookup.await()
