package app.jalmetra.shadercache

import app.jalmetra.api.ShaderCacheApi

/** Fetch the pool descriptors served for the given key. */
internal suspend fun fetchRemotePools(key: ShaderCacheKey) = ShaderCacheApi.fetchPools(key)
