/*
 * Pulls a fixed set of Windows runtime binaries out of an NSIS installer at a configured URL,
 * checks each one's PE header, and keeps them in a build-numbered folder under the app's files
 * directory. ensureCached holds a mutex, returns any complete cache, and otherwise reads the
 * installer through HttpRangeSource or falls back to a full download that is deleted afterwards.
 * extract fills a ".partial" staging folder, writes the marker last and renames the folder into
 * place, so a folder counts as cached only once the marker and every file exist. installInto then
 * copies a cached folder into a prefix's drive C.
 */
package app.jalmetra.service.ubisoft

import android.content.Context

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import timber.log.Timber

/**
 * The cache of runtime files taken from the Ubisoft installer. The installer is
 * read with ranged HTTP requests when possible; otherwise it is downloaded once
 * and deleted after use.
 */
object UbisoftRuntime {

    private const val VERSION_FILE = "version.txt"
    /**
     * Written only after every file has been verified and saved; its content is the build string.
     */
    private const val COMPLETE_MARKER = ".complete"
    private const val DOWNLOAD_NAME = "ubisoft-installer.part"

    // Lets one caller at a time fill the cache, so two never download into the same file.
    private val cacheLock = Mutex()

    // Runtime file names and the PE machine type each one must have
    // (0x14c = i386, 0x8664 = AMD64).
    internal val FILES = linkedMapOf(
        "uplay_r1.dll" to 0x14c,
        "uplay_r164.dll" to 0x8664,
        "uplay_r2.dll" to 0x14c,
        "uplay_r264.dll" to 0x8664,
        "ubiorbitapi_r2.dll" to 0x14c,
        "ubiorbitapi_r264.dll" to 0x8664,
        "uplay_aux_r1.dll" to 0x14c,
        "uplay_aux_r164.dll" to 0x8664,
        "UbisoftGameLauncher.exe" to 0x14c,
        "UbisoftGameLauncher64.exe" to 0x8664,
        "discord-rpc.x86.dll" to 0x14c,
        "discord-rpc.x64.dll" to 0x8664,
        "steam_api.dll" to 0x14c,
        "steam_api64.dll" to 0x8664,
        "overlay.dll" to 0x14c,
        "overlay64.dll" to 0x8664,
    )

    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    private fun root(filesDir: File) = File(filesDir, "ubisoft")

    /**
     * Compares the suffix numerically, so "runtime-12" beats "runtime-9". A non-numeric suffix
     * counts as 0, and a missing or unreadable root gives null.
     */
    fun cachedRuntime(filesDir: File): File? =
        root(filesDir).listFiles()
            .orEmpty()
            .filter { it.isDirectory && it.name.startsWith("runtime-") && isComplete(it) }
            .maxByOrNull { it.name.removePrefix("runtime-").toLongOrNull() ?: 0L }

    fun isCached(filesDir: File): Boolean = cachedRuntime(filesDir) != null

    /**
     * Needs the marker and every name in FILES, so a folder that is missing any one file is
     * ignored.
     */
    internal fun isComplete(dir: File): Boolean =
        File(dir, COMPLETE_MARKER).isFile &&
            FILES.keys.all { File(dir, it).isFile }

    /**
     * Get the cached runtime, extracting it from the Ubisoft installer if there
     * is none. Only the downloaded installer is ever deleted.
     */
    suspend fun ensureCached(context: Context, onProgress: (Float) -> Unit): File = cacheLock.withLock {
        withContext(Dispatchers.IO) {
            // Checked again under the lock, so a caller that waited returns the cache the previous
            // holder just built.
            cachedRuntime(context.filesDir)?.let { return@withContext it }
            val url = UbisoftHelperConfig.value(context, "ubi.installer.url")
            // Only a failure while constructing the ranged source leads to the download path. An
            // exception thrown later by extract propagates to the caller.
            runCatching { HttpRangeSource(http, url) }
                .onFailure { Timber.i("Ubisoft runtime: ranged reads unavailable (%s), downloading the installer", it.message) }
                .getOrNull()
                ?.use { return@withContext extract(it, context.filesDir, onProgress) }
            val installer = File(root(context.filesDir), DOWNLOAD_NAME)
            try {
                // Progress is split so the download covers 0 to 0.9 and extraction covers 0.9 to
                // 1.0.
                download(url, installer) { onProgress(0.9f * it) }
                FileByteSource(installer).use { source -> extract(source, context.filesDir) { onProgress(0.9f + 0.1f * it) } }
            } finally {
                // Runs on success and on failure, so a partial download never stays on disk.
                installer.delete()
            }
        }
    }

    /**
     * The object's monitor serializes direct callers as well, since they do not take cacheLock and
     * all share one staging folder.
     */
    @Synchronized
    internal fun extract(source: ByteSource, filesDir: File, onProgress: (Float) -> Unit = {}): File {
        val reader = NsisReader(source)
        val installation = reader.open()
        val wanted = FILES.keys.map { it.lowercase() }.toSet() + VERSION_FILE
        // Only root-level entries are kept, matched without regard to case. When names repeat, the
        // first entry wins.
        val entries = installation.entries
            .filter { it.isRootLevel() && it.name.lowercase() in wanted }
            .groupBy { it.name.lowercase() }
            .mapValues { it.value.first() }
        val missing = FILES.keys.filter { it.lowercase() !in entries }
        check(missing.isEmpty()) { "The Ubisoft installer has no ${missing.joinToString()}" }

        val buildBytes = entries[VERSION_FILE]?.let { reader.extract(installation, it, 64) }
        // The trimmed text must be 1 to 9 digits, or "0" is used. For example, " 4821\n" gives
        // "4821" and "v1.2" gives "0".
        val build = buildBytes?.let { String(it, Charsets.US_ASCII).trim() }
            ?.takeIf { it.matches(Regex("\\d{1,9}")) }
            ?: "0"

        val destination = File(root(filesDir), "runtime-$build")
        // The same build may already have been published, so nothing is extracted again.
        if (isComplete(destination)) return destination

        // Leftovers from an interrupted run are wiped so they cannot mix with the new files.
        val staging = File(root(filesDir), "runtime-$build.partial").apply {
            deleteRecursively()
            check(mkdirs()) { "Cannot create the Ubisoft runtime cache" }
        }
        FILES.keys.forEachIndexed { index, name ->
            val bytes = reader.extract(installation, entries.getValue(name.lowercase()))
            // Runs before the write, so a bad file aborts the extraction before the marker exists.
            verify(name, bytes)
            File(staging, name).writeBytes(bytes)
            // There are 16 files, so the first one reports 1/16 = 0.0625.
            onProgress((index + 1).toFloat() / FILES.size)
        }
        File(staging, COMPLETE_MARKER).writeText(build)

        // Clears any incomplete folder with the same build, because renameTo needs the target to
        // be free.
        destination.deleteRecursively()
        check(staging.renameTo(destination)) { "Cannot publish the Ubisoft runtime cache" }
        Timber.i("Ubisoft runtime: build %s cached (%d files)", build, FILES.size)
        return destination
    }

    internal fun verify(name: String, bytes: ByteArray) {
        // A parse failure becomes an IllegalStateException that names the file.
        val image = runCatching { PeImage.parse(bytes) }.getOrElse {
            error("$name from the Ubisoft installer is not a PE file: ${it.message}")
        }
        val expected = FILES[name] ?: error("$name is not a runtime file")
        check(image.machine == expected) {
            "$name from the Ubisoft installer has machine 0x${image.machine.toString(16)}"
        }
        if (name.endsWith(".dll", ignoreCase = true)) {
            // The export name in the DLL must equal the file name, ignoring case.
            check(image.isDll && image.exportName.equals(name, ignoreCase = true)) {
                "$name from the Ubisoft installer exports as ${image.exportName ?: "nothing"}"
            }
        } else {
            check(!image.isDll) { "$name from the Ubisoft installer is a DLL" }
        }
    }

    /**
     * Copy the runtime files into the prefix's Ubisoft launcher folder, skipping
     * files already there with the same size.
     */
    fun installInto(runtime: File, prefixDriveC: File): File {
        // The launcher location inside the prefix is fixed.
        val destination = File(prefixDriveC, "Program Files (x86)/Ubisoft/Ubisoft Game Launcher")
        if (!destination.isDirectory) {
            check(destination.mkdirs()) { "Cannot create the Ubisoft launcher folder" }
        }
        for (name in FILES.keys) {
            val source = File(runtime, name)
            val target = File(destination, name)
            // Only the size is compared, so a file of equal size but different content is left as
            // it is.
            if (target.isFile && target.length() == source.length()) continue
            source.copyTo(target, overwrite = true)
        }
        return destination
    }

    private fun download(url: String, target: File, onProgress: (Float) -> Unit) {
        // Creates the "ubisoft" root on first use.
        target.parentFile?.mkdirs()
        http.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Ubisoft installer download failed: HTTP ${response.code}")
            val body = response.body ?: throw IOException("Ubisoft installer download returned no body")
            val total = body.contentLength()
            body.byteStream().use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(256 * 1024)
                    var copied = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        copied += read
                        // Progress is reported only when the server sends a length, because
                        // contentLength is -1 when it is unknown.
                        if (total > 0) onProgress(copied.toFloat() / total)
                    }
                }
            }
        }
    }
}
