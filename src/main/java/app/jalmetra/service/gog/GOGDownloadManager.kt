package app.jalmetra.service.gog

import android.content.Context
import app.jalmetra.data.DownloadInfo
import app.jalmetra.optimize.objects
import app.jalmetra.optimize.strings
import app.jalmetra.service.gog.api.DepotFile
import app.jalmetra.service.gog.api.GOGApiClient
import app.jalmetra.service.gog.api.GOGManifestParser
import app.jalmetra.service.gog.api.GogBuild
import app.jalmetra.utils.Net
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.jvm.internal.Ref

/** Downloads GOG games' files; the graph builds it with what GOGDownloadManager_Factory passes. */
@Singleton
class GOGDownloadManager @Inject constructor(
    val apiClient: GOGApiClient,
    val parser: GOGManifestParser,
    private val gogManager: GOGManager,
    @ApplicationContext private val context: Context,
) {
    /** What a secure-link refresh needs: the products whose chunks are downloaded, and which product owns each chunk. */
    data class SecureLinkContext(val productIds: List<String>, val generation: Int, val chunkToProductMap: Map<String, String>)

    /** Update checks run one at a time; a game whose check failed is not checked again for a while. */
    val updateCheckMutex = Mutex()
    val failedUpdateChecks = ConcurrentHashMap<String, Long>()

    /** The DLC title the library holds for [productId], or the id when it holds none. */
    suspend fun dlcTitleFromDb(productId: String): String = gogManager.getGameById(productId)?.title ?: productId

    /**
     * The DLC of the game [gameId] with what each holds for [language], and the size of the base
     * game's own download. The DLC come from the game's product; depots are not read, so each DLC
     * is resolved from its own downloads.
     */
    suspend fun getDlcOptions(context: Context, gameId: String, language: String): Result<GogDlcOptions> {
        val base = GOGApiClient.getProductDownloads(context, gameId).getOrElse { return Result.failure(it) }
        val onDisk = gogManager.getGameById(gameId)?.installedDlcIds?.toSet() ?: emptySet()
        val dlcs = fetchOtherDlcOptions(LinkedHashMap(base.dlcs), Semaphore(4), onDisk, context, language)
        return Result.success(GogDlcOptions(dlcs, GOGBonusDlcInstaller.resolve(base, language).downloadSize, 0L))
    }

    /** The Windows build of [gameId] on [branch]: the newest when [latest], else the build [buildId]. */
    suspend fun selectWindowsBuild(gameId: String, buildId: String?, branch: String?, latest: Boolean): Result<GogBuild> =
        apiClient.getBuilds(gameId, GENERATION).mapCatching { builds ->
            val onBranch = builds.filter { it.branch == branch?.ifEmpty { null } }
            (if (latest || buildId == null) onBranch.firstOrNull() else onBranch.firstOrNull { it.buildId == buildId })
                ?: throw IOException("No Windows build of $gameId on branch ${branch ?: "default"}")
        }

    /** Fetches the chunk [chunkMd5] from [url] into [chunkCacheDir], checking its MD5. */
    suspend fun downloadChunk(url: String, chunkMd5: String, chunkCacheDir: File, downloadInfo: DownloadInfo, httpClient: OkHttpClient): Result<File> =
        withContext(Dispatchers.IO) {
            runCatching {
                if (!downloadInfo.isActive) throw IOException("Download cancelled")
                val bytes = httpClient.newCall(Request.Builder().url(url).header("User-Agent", "GOG Galaxy").build()).execute().use {
                    if (!it.isSuccessful) throw IOException("HTTP ${it.code} for chunk $chunkMd5")
                    it.body!!.bytes()
                }
                val md5 = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
                if (!md5.equals(chunkMd5, ignoreCase = true)) throw IOException("Chunk $chunkMd5 arrived as $md5")
                File(chunkCacheDir.apply { mkdirs() }, chunkMd5).apply { writeBytes(bytes) }
            }
        }

    /**
     * Installs the newest Windows build of [gameId] with the DLC [dlcIds], in [language]: the
     * depots of those products are fetched chunk by chunk into the game's folder under
     * [GOGConstants.defaultGOGGamesPath]; DLC without a depot are installed from their own
     * downloads. The install is recorded in the library. Returns the game's folder.
     */
    suspend fun downloadGame(gameId: String, language: String, dlcIds: Set<String>, downloadInfo: DownloadInfo): Result<File> = runCatching {
        val build = selectWindowsBuild(gameId, null, null, true).getOrThrow()
        val manifest = apiClient.getCompressedJson(build.link).getOrThrow()
        val installDir = File(GOGConstants.defaultGOGGamesPath, manifest.optString("installDirectory").ifEmpty { gameId })
        val products = setOf(gameId) + dlcIds
        val depots = manifest.optJSONArray("depots").objects().filter { it.optString("productId") in products }
        // Depots in the wanted language (or any language); English when the language has none.
        fun inLanguage(codes: List<String>) = depots.filter { d ->
            d.optJSONArray("languages").strings().let { "*" in it || it.any { l -> codes.any { c -> c.equals(l, ignoreCase = true) } } }
        }
        val chosen = inLanguage(GOGConstants.containerLanguageToGogCodes(language))
            .takeIf { list -> list.any { "*" !in it.optJSONArray("languages").strings() } }
            ?: inLanguage(GOGConstants.containerLanguageToGogCodes("english"))
        val metaBase = build.link.substringBeforeLast("/meta/") + "/meta"
        val files = chosen.flatMap { d ->
            val depotManifest = apiClient.getCompressedJson("$metaBase/${GOGManifestParser.galaxyPath(d.optString("manifest"))}").getOrThrow()
            parser.parseDepotFiles(depotManifest, d.optString("productId"))
        }
        // The DLC without a depot download after the depots; their size is part of the download's.
        val plans = GOGBonusDlcInstaller.plan(context, installDir, dlcIds - chosen.map { it.optString("productId") }.toSet(), language).getOrThrow()
        val depotBytes = files.sumOf { f -> f.chunks.sumOf { it.size } }
        downloadInfo.totalBytes = depotBytes + plans.sumOf { it.totalBytes }
        installDir.mkdirs()
        gogManager.recordInstallPath(gameId, installDir.path)
        downloadChunks(gameId, files, installDir, downloadInfo)
        GOGBonusDlcInstaller.install(context, installDir, plans, downloadInfo).getOrThrow()
        GOGManifestUtils.writeLocalManifest(installDir, manifest.put("buildId", build.buildId).put("branch", build.branch ?: ""))
        gogManager.recordInstall(gameId, installDir.path, depotBytes, dlcIds)
        installDir
    }

    /** Runs the chunk pipeline (allocate, download, assemble) over [files] until every chunk is in place. */
    private suspend fun downloadChunks(gameId: String, files: List<DepotFile>, installDir: File, downloadInfo: DownloadInfo) {
        val chunkUsageCounts = ConcurrentHashMap<String, AtomicInteger>()
        val chunkToProduct = HashMap<String, String>()
        for (file in files) for (chunk in file.chunks) {
            chunkUsageCounts.getOrPut(chunk.compressedMd5) { AtomicInteger() }.incrementAndGet()
            chunkToProduct[chunk.compressedMd5] = file.productId
        }
        val hashes = chunkUsageCounts.keys.toList()
        val linkContext = SecureLinkContext(chunkToProduct.values.distinct(), GENERATION, chunkToProduct)
        val candidates = ConcurrentHashMap(RefreshSecureLinks(linkContext, this, hashes)().getOrThrow())
        val chunkCacheDir = File(context.cacheDir, "gog_chunks/$gameId")
        val networkFlow = MutableSharedFlow<String>(extraBufferCapacity = Int.MAX_VALUE)
        val assembleFlow = MutableSharedFlow<Pair<String, Result<File>>>(extraBufferCapacity = Int.MAX_VALUE)
        val failure = Ref.ObjectRef<Throwable>()
        val pending = AtomicInteger(hashes.size)
        coroutineScope {
            val stages = listOf(
                launch {
                    NetworkChunkJob(networkFlow, PARALLEL_DOWNLOADS, downloadInfo, assembleFlow, candidates, this@GOGDownloadManager, chunkCacheDir, Net.http).invoke()
                },
                launch {
                    AssembleChunksJob(
                        assembleFlow, PARALLEL_ASSEMBLE, downloadInfo, failure, ConcurrentHashMap.newKeySet(), ConcurrentHashMap(),
                        this@GOGDownloadManager, chunkCacheDir, networkFlow, hashes.size, pending, linkContext, candidates, files,
                        chunkUsageCounts, installDir, ConcurrentHashMap(files.associate { it.path to AtomicInteger(it.chunks.size) }),
                    ).invoke()
                },
            )
            // Both stages listen before the first chunk is named.
            networkFlow.subscriptionCount.first { it > 0 }
            assembleFlow.subscriptionCount.first { it > 0 }
            PreallocJob(downloadInfo, files, chunkUsageCounts, installDir, false, networkFlow)()
            while (pending.get() > 0 && failure.element == null && downloadInfo.isActive) delay(50)
            stages.forEach { it.cancel() }
        }
        chunkCacheDir.deleteRecursively()
        failure.element?.let { throw it }
        if (pending.get() > 0) throw IOException("Download of $gameId cancelled")
    }

    private companion object {
        const val GENERATION = 2
        const val PARALLEL_DOWNLOADS = 4
        const val PARALLEL_ASSEMBLE = 2
    }
}
