/*
 * Installs an Epic game and its chosen DLC. For each app it fetches the Live build and its binary
 * manifest, then works out per-CDN URL parts from the manifest URLs. It downloads every chunk into
 * a cache folder, then rebuilds each file from its chunk parts and checks the file's SHA-1.
 * downloadGame calls the other two methods in that order. All apps share one chunk cache folder
 * keyed by the base game's id, and the folder is emptied after each app. Progress is counted in
 * unpacked chunk sizes, so the total set up front matches what the successful chunk downloads add.
 */
package app.jalmetra.service.epic

import android.content.Context
import app.jalmetra.data.DownloadInfo
import app.jalmetra.data.EpicGame
import app.jalmetra.enums.Marker
import app.jalmetra.service.epic.manifest.ChunkInfo
import app.jalmetra.service.epic.manifest.EpicManifest
import app.jalmetra.service.epic.manifest.FileManifest
import app.jalmetra.utils.Net
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads Epic games' files: each app's Live manifest, then its chunks from the build's CDNs
 * into a chunk cache, then each file put together from its chunk parts into the install folder.
 */
@Singleton
class EpicDownloadManager @Inject constructor(
    private val epicManager: EpicManager,
    @ApplicationContext private val context: Context,
) {
    /**
     * Installs [game] with the DLC [dlcs] into [installPath], reporting to [downloadInfo]; the
     * install is recorded in the library and in the folder's [EpicInstallState].
     */
    suspend fun downloadGame(game: EpicGame, dlcs: List<EpicGame>, installPath: String, downloadInfo: DownloadInfo): Result<Unit> =
        withContext(Dispatchers.IO) {
            // Any exception from any step ends the install and comes back as a failed Result,
            // while apps already finished stay recorded as installed.
            runCatching {
                val installDir = File(installPath).apply { mkdirs() }
                File(installDir, Marker.DOWNLOAD_IN_PROGRESS_MARKER.fileName).createNewFile()
                // The install path is recorded before anything is fetched, so a failed or stopped
                // download still leaves a folder the library knows about.
                epicManager.updateGame(game.copy(installPath = installPath))
                // The base game comes first in this list, and the state file written below relies
                // on that order.
                val apps = (listOf(game) + dlcs).map { app ->
                    val build = epicManager.getLiveBuild(context, app).getOrThrow()
                    // Only the first manifest URL is fetched; a non-2xx reply or a parse or hash
                    // error aborts the whole install.
                    val manifest = EpicManifest.parse(Net.http.newCall(Request.Builder().url(build.manifestUrls.first()).build()).execute().use { response ->
                        if (!response.isSuccessful) throw IOException("HTTP ${response.code} for ${app.appName}'s manifest")
                        response.body!!.bytes()
                    })
                    // For example, a manifest URL with path /A/B/m.manifest and query t=1 gives
                    // the scheme and host as baseUrl, /A/B as cloudDir and ?t=1 as authParams. A
                    // chunk's URL then becomes host/A/B/<chunkDir>/<chunk path>?t=1.
                    val cdnUrls = build.manifestUrls.map { url ->
                        val parsed = url.toHttpUrl()
                        EpicManager.CdnUrl(url.substringBefore(parsed.encodedPath), parsed.encodedPath.substringBeforeLast('/'), parsed.encodedQuery?.let { "?$it" }.orEmpty())
                    }
                    Triple(app, manifest, cdnUrls)
                }
                // Sum of every app's unpacked chunk sizes; each chunk downloaded later adds its
                // own windowSize, so the two meet when all chunks are in.
                downloadInfo.totalBytes = apps.sumOf { (_, manifest) -> manifest.chunks.values.sumOf { it.windowSize.toLong() } }
                val chunkCacheDir = File(context.cacheDir, "epic_chunks/${game.id}")
                for ((app, manifest, cdnUrls) in apps) {
                    for (chunk in manifest.chunks.values) {
                        // Chunks are fetched one at a time, and a chunk that fails on every CDN
                        // aborts the install.
                        downloadChunkWithRetry(chunk, chunkCacheDir, manifest.chunkDir, cdnUrls, downloadInfo, Net.http).getOrThrow()
                    }
                    // Files are assembled only after all of this app's chunks are cached, since a
                    // file's parts may come from any of them.
                    for (file in manifest.files) assembleFileSequential(file, chunkCacheDir, installDir).getOrThrow()
                    // Emptied per app so the next app starts with an empty cache;
                    // downloadChunkWithRetry recreates the folder.
                    chunkCacheDir.deleteRecursively()
                    // Installed size is the sum of all parts' sizes, which is the total length of
                    // the assembled files.
                    val size = manifest.files.sumOf { f -> f.parts.sumOf { it.size.toLong() } }
                    epicManager.updateGame(app.copy(isInstalled = true, installPath = installPath, version = manifest.buildVersion,
                        installSize = size, executable = manifest.launchExe))
                }
                val (_, gameManifest) = apps.first()
                // DLC versions are keyed by app name, and the prerequisites come from the base
                // game's manifest only.
                EpicInstallState(gameManifest.buildVersion, apps.drop(1).associate { (app, manifest) -> app.appName to manifest.buildVersion },
                    gameManifest.prereqIds, gameManifest.prereqName, gameManifest.prereqPath).write(installPath)
                cleanupDownload(game.id, context)
                Unit
            }
        }

    /** Fetches [chunk] from the first of [cdnUrls] that serves it whole (three tries each) into [chunkCacheDir]. */
    suspend fun downloadChunkWithRetry(
        chunk: ChunkInfo,
        chunkCacheDir: File,
        chunkDir: String,
        cdnUrls: List<EpicManager.CdnUrl>,
        downloadInfo: DownloadInfo,
        downloadHttpClient: OkHttpClient,
    ): Result<File> = withContext(Dispatchers.IO) {
        // Named by GUID, the same name assembleFileSequential uses to look the chunk up.
        val target = File(chunkCacheDir.apply { mkdirs() }, chunk.guid)
        // Returned as is only when cdnUrls is empty; otherwise each failed try replaces it with
        // its own error.
        var failure: Throwable = IOException("No CDN for chunk ${chunk.guid}")
        // CDNs are tried in order, three times each, so two CDNs mean up to six requests.
        for (cdn in cdnUrls) repeat(3) {
            runCatching {
                val url = "${cdn.baseUrl}${cdn.cloudDir}/$chunkDir/${chunk.path}${cdn.authParams}"
                val bytes = downloadHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code} for chunk ${chunk.guid}")
                    response.body!!.bytes()
                }
                // readChunk checks the magic and the SHA-1, so corrupt data counts as a failed try
                // and nothing partial is counted. The unpacked data is what gets cached.
                target.writeBytes(EpicManifest.readChunk(bytes, chunk))
            }.onSuccess {
                // Progress grows only on success, by the same unpacked size that totalBytes was
                // built from.
                downloadInfo.updateBytesDownloaded(chunk.windowSize.toLong())
                downloadInfo.emitProgressChange()
                // Leaves both loops on the first good copy.
                return@withContext Result.success(target)
            }.onFailure { failure = it }
        }
        // Carries the last try's error.
        Result.failure(failure)
    }

    /** Writes [fileManifest]'s file into [installDir] from its chunk parts in order; refused when the result's SHA-1 differs. */
    suspend fun assembleFileSequential(fileManifest: FileManifest, chunkCacheDir: File, installDir: File): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            // Manifest paths use backslashes, and these become folder separators here.
            val target = File(installDir, fileManifest.filename.replace('\\', '/'))
            target.parentFile?.mkdirs()
            // Written under a .part name so the target only appears once it is complete and
            // verified.
            val partial = File(target.path + ".part")
            // Hashed as it is written: a game's file can be larger than memory holds.
            val sha1 = MessageDigest.getInstance("SHA-1")
            partial.outputStream().use { out ->
                for (part in fileManifest.parts) {
                    RandomAccessFile(File(chunkCacheDir, part.guid), "r").use { chunk ->
                        val bytes = ByteArray(part.size)
                        chunk.seek(part.offset.toLong())
                        // readFully throws when the chunk file ends before offset plus size, which
                        // fails this file.
                        chunk.readFully(bytes)
                        out.write(bytes)
                        sha1.update(bytes)
                    }
                }
            }
            if (!sha1.digest().contentEquals(fileManifest.sha1)) {
                partial.delete()
                throw IOException("${fileManifest.filename} does not match its hash")
            }
            // renameTo reports failure only by returning false, which is turned here into an
            // exception.
            if (!partial.renameTo(target)) throw IOException("Couldn't write $target")
            target
        }
    }
}
