package app.jalmetra.service.gog

import android.content.Context
import app.jalmetra.service.gog.api.GOGApiClient
import app.jalmetra.data.DownloadInfo
import app.jalmetra.utils.Net
import com.winlator.core.FileUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.w3c.dom.Element
import timber.log.Timber

/**
 * Downloads and applies GOG DLCs that come as a Windows installer or as add-on bonus content
 * rather than as depots.
 *
 * Downloaded files are kept in a `_gog_bonus` folder of the game installation. ZIP archives are
 * extracted into the installation, installers are queued to run before the next launch.
 */
object GOGBonusDlcInstaller {
    private const val WINDOWS_OS = "windows"

    /** Type of the bonus content entries that belong to a DLC. */
    private const val ADD_ON_TYPE = "game add-ons"

    /** Minimum time in milliseconds between two progress notifications. */
    private const val PROGRESS_INTERVAL_MS = 200L

    // ---- On-disk layout of a _gog_bonus record -----------------------------------------------------

    /** Folder inside the game install dir that stores DLC files and markers. */
    const val BONUS_DIR = "_gog_bonus"

    /** Marker inside the DLC dir listing the installers to run before the next launch. */
    const val PENDING_INSTALLER_FILE = "pending_installer.txt"

    /** Marker inside the DLC dir written when an installer run failed. */
    const val INSTALLER_FAILED_FILE = "installer_failed.txt"

    /** Marker inside the DLC dir that the DLC has been applied. */
    const val APPLIED_FILE = "applied"

    /** Records the language the DLC was applied for. */
    private const val APPLIED_LANGUAGE_FILE = "applied_language"

    /** What a DLC contains and therefore which files belong to it when downloading. */
    data class Resolution(
        val kind: GogDlcKind,
        /** GOG download entries whose `files` are to be downloaded. */
        val items: List<GogDownloadItem>,
        /** Bytes to download for all [items]. */
        val downloadSize: Long,
    )

    /**
     * Determines from the downloads of a DLC product what it contains: a Windows installer,
     * preferably in [language], otherwise the add-on bonus content, otherwise nothing.
     */
    fun resolve(downloads: GogProductDownloads, language: String): Resolution {
        val installers = downloads.installers.filter {
            it.os.equals(WINDOWS_OS, ignoreCase = true) && it.files.isNotEmpty()
        }
        if (installers.isNotEmpty()) {
            // First installer whose language is one of the given codes.
            fun matching(codes: List<String>): GogDownloadItem? =
                installers.firstOrNull { item -> codes.any { it.equals(item.language, ignoreCase = true) } }

            // Prefer the container language, then English, then any installer.
            val requested = GOGConstants.containerLanguageToGogCodes(language)
            // getValue throws if the table has no "english" key.
            val english = GOGConstants.CONTAINER_LANGUAGE_TO_GOG_CODES.getValue("english")
            val installer = matching(requested)
                ?: matching(english)
                ?: installers.first()
            return Resolution(GogDlcKind.INSTALLER, listOf(installer), itemSize(installer))
        }

        val addOns = downloads.bonusContent.filter {
            it.type.equals(ADD_ON_TYPE, ignoreCase = true) && it.files.isNotEmpty()
        }
        if (addOns.isNotEmpty()) {
            // Every add-on entry is downloaded, not just one.
            return Resolution(GogDlcKind.BONUS, addOns, addOns.sumOf { itemSize(it) })
        }

        return Resolution(GogDlcKind.NONE, emptyList(), 0L)
    }

    private fun itemSize(item: GogDownloadItem): Long {
        val fromFiles = item.files.sumOf { it.size }
        // totalSize is used when the file sizes are all zero or unknown.
        return if (fromFiles > 0) fromFiles else item.totalSize
    }

    /** Folder of the DLC download, [dlcId] being the id of the DLC's store product. */
    fun dlcDir(installDir: File, dlcId: String): File =
        File(File(installDir, BONUS_DIR), safeName(dlcId))

    /** Marker files of DLC installers that are still waiting to run, oldest first. */
    fun pendingInstallerMarkers(installDir: File): List<File> {
        // listFiles returns null when the folder is missing, which gives an empty list.
        return File(installDir, BONUS_DIR).listFiles()
            ?.filter { it.isDirectory }
            ?.map { File(it, PENDING_INSTALLER_FILE) }
            ?.filter { it.isFile }
            ?.sortedBy { it.lastModified() }
            ?: emptyList()
    }

    // ---- Planning and downloading a DLC ------------------------------------------------------------

    /** How much a DLC has to download and what it consists of. */
    data class Plan(
        val dlcId: String,
        val title: String,
        /** Empty for an already applied DLC; nothing has to be downloaded then. */
        val items: List<GogDownloadItem>,
        val totalBytes: Long,
        /** True when the DLC was already applied for [language] and only has to be applied again. */
        val reapplyOnly: Boolean,
        /** DLC language for which the [items] were resolved. */
        val language: String,
    )

    /**
     * Determines what to do for the selected DLCs.
     *
     * A DLC that has already been applied for [language] is not fetched again but only applied
     * again. DLCs without a Windows installer or add-on bonus content are skipped.
     */
    suspend fun plan(
        context: Context,
        installDir: File,
        dlcIds: Set<String>,
        language: String,
    ): Result<List<Plan>> {
        val plans = mutableListOf<Plan>()
        /**
         * Sorted so DLCs are processed in a stable order.
         */
        for (dlcId in dlcIds.sorted()) {
            val dir = dlcDir(installDir, dlcId)
            // Reapply needs both markers, with the language matching. A different language
            // resolves and downloads again.
            if (File(dir, APPLIED_FILE).isFile && appliedLanguageMatches(dir, language)) {
                // No downloads are fetched here, so the title is the bare id.
                plans.add(Plan(dlcId, dlcId, emptyList(), 0L, reapplyOnly = true, language = language))
                continue
            }

            // A fetch failure for any DLC fails the whole plan.
            val downloads = GOGApiClient.getProductDownloads(context, dlcId).getOrElse { e ->
                return Result.failure(Exception("Failed to fetch downloads of DLC $dlcId: ${e.message}", e))
            }
            val resolution = resolve(downloads, language)
            if (resolution.kind == GogDlcKind.NONE) {
                Timber.tag("GOG").i("DLC $dlcId has no depots, Windows installer or add-on bonus content; skipping")
                continue
            }
            val files = resolution.items.flatMap { it.files }
            // remaining is only logged. The plan carries the full downloadSize.
            val remaining = files.sumOf { (it.size - downloadedBytes(dir, it)).coerceAtLeast(0L) }
            // Prefer the name of the download over the bare product id.
            val title = resolution.items.firstOrNull()?.name?.takeIf { it.isNotBlank() } ?: dlcId

            Timber.tag("GOG").i("DLC $dlcId is ${resolution.kind}: ${files.size} file(s), $remaining byte(s) pending")
            plans.add(
                Plan(
                    dlcId,
                    title,
                    resolution.items,
                    resolution.downloadSize,
                    reapplyOnly = false,
                    language = language,
                ),
            )
        }
        return Result.success(plans)
    }

    /** Whether the content in [dir] was applied for [language]. */
    internal fun appliedLanguageMatches(dir: File, language: String): Boolean {
        val recorded = File(dir, APPLIED_LANGUAGE_FILE)
        if (!recorded.isFile) return false
        return recorded.readText().trim().equals(language, ignoreCase = true)
    }

    /**
     * Downloads and applies the content of all planned DLCs.
     *
     * Progress is reported to [downloadInfo]. Finished files are remembered by a `<id>.done`
     * record and partial files are resumed, so an interrupted download continues where it left off.
     */
    suspend fun install(
        context: Context,
        installDir: File,
        plans: List<Plan>,
        downloadInfo: DownloadInfo,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            for (plan in plans) {
                val dir = dlcDir(installDir, plan.dlcId)
                if (plan.reapplyOnly) {
                    Timber.tag("GOG").i("Applying installed DLC ${plan.dlcId} again (${plan.language})")
                    // The files to apply are the ones named by the done records.
                    val names = dir.listFiles()
                        ?.filter { it.isFile && it.name.endsWith(".done") }
                        ?.map { it.readText().trim() }
                        ?: emptyList()
                    applyFiles(installDir, dir, names, downloadInfo)
                    continue
                }
                dir.mkdirs()
                val completedNames = mutableListOf<String>()
                for (file in plan.items.flatMap { it.files }) {
                    // The first failed file aborts all remaining plans. DLCs applied earlier in
                    // this loop stay applied, and partials stay for resume.
                    val target = downloadFile(context, dir, file, downloadInfo).getOrElse { e ->
                        return@withContext Result.failure(e)
                    }
                    completedNames.add(target.name)
                }

                applyFiles(installDir, dir, completedNames, downloadInfo)
                // Done records of files outside this plan, such as another language's, are dropped
                // so a later reapply applies only this plan's files.
                val ownRecords = plan.items.flatMap { it.files }.map { doneRecord(dir, it) }.toSet()
                dir.listFiles()
                    ?.filter { it.isFile && it.name.endsWith(".done") && it !in ownRecords }
                    ?.forEach { it.delete() }
                // The applied markers are written only after applyFiles succeeds. An interrupted
                // apply therefore replans this DLC, and its done records skip the finished
                // downloads.
                File(dir, APPLIED_FILE).writeText(plan.language)
                File(dir, APPLIED_LANGUAGE_FILE).writeText(plan.language)
                Timber.tag("GOG").i("DLC ${plan.dlcId} applied")
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.e(e, "Failed to install bonus DLC")
            Result.failure(e)
        }
    }

    /** Record inside [dir] naming the finished target file of [file]. */
    private fun doneRecord(dir: File, file: GogDownloadFile): File =
        File(dir, "${safeName(file.id)}.done")

    /** Partial file of [file] inside [dir] that a resumed download continues. */
    private fun partFile(dir: File, file: GogDownloadFile): File =
        File(dir, ".part-${safeName(file.id)}")

    /** Bytes of [file] already present in [dir], finished or partial. */
    private fun downloadedBytes(dir: File, file: GogDownloadFile): Long {
        completedFile(dir, file)?.let { return it.length() }
        val part = partFile(dir, file)
        return if (part.isFile) part.length() else 0L
    }

    private fun completedFile(dir: File, file: GogDownloadFile): File? {
        val record = doneRecord(dir, file)
        if (!record.isFile) return null
        val target = File(dir, record.readText().trim())
        return target.takeIf {
            // A size of 0 or less means the size is unknown, and any length is accepted.
            it.isFile && (file.size <= 0 || it.length() == file.size)
        }
    }

    /**
     * Downloads and verifies a single file into [dir], if it has not been downloaded yet.
     *
     * The download stops when [downloadInfo] is no longer active; the partial file stays.
     */
    private suspend fun downloadFile(
        context: Context,
        dir: File,
        file: GogDownloadFile,
        downloadInfo: DownloadInfo,
    ): Result<File> {
        completedFile(dir, file)?.let { return Result.success(it) }

        val downlink = GOGApiClient.resolveDownlink(context, file.downlink).getOrElse { return Result.failure(it) }
        val downlinkUrl = downlink.optString("downlink")
        val checksumUrl = downlink.optString("checksum", "")

        val part = partFile(dir, file)
        var offset = if (part.isFile) part.length() else 0L
        // The partial is larger than the file, so it cannot be resumed.
        if (file.size > 0 && offset > file.size) {
            // The partial is larger than the file: this can no longer be continued.
            part.delete()
            offset = 0L
        }

        val request = Request.Builder()
            .url(downlinkUrl)
            .header("User-Agent", "GOG Galaxy")
        if (offset > 0) request.header("Range", "bytes=$offset-")

        val fileName = Net.http.newCall(request.build()).execute().use { response ->
            val name = fileNameFor(
                response.header("Content-Disposition"),
                response.request.url.encodedPath,
                "dlc-${safeName(file.id)}",
            )
            // A 416 for a partial that already has the full size means nothing is left to fetch.
            val alreadyComplete = response.code == 416 && offset > 0 && offset == file.size
            if (!alreadyComplete) {
                if (!response.isSuccessful) {
                    // Any other 416 means the offset is unusable, so the partial is dropped and
                    // the next attempt starts at 0.
                    if (response.code == 416) part.delete()
                    return Result.failure(Exception("HTTP ${response.code} downloading DLC file ${file.id}"))
                }
                // Append only on a 206. A 200 to a range request carries the whole file, so the
                // partial is overwritten from the start.
                val append = response.code == HttpURLConnection.HTTP_PARTIAL && offset > 0
                val body = response.body
                    ?: return Result.failure(Exception("Empty response for DLC file ${file.id}"))
                try {
                    FileOutputStream(part, append).use { output ->
                        body.byteStream().use { input ->
                            val buffer = ByteArray(256 * 1024)
                            var lastProgressReport = System.currentTimeMillis()
                            while (true) {
                                val read = input.read(buffer)

                                if (read == -1) break
                                // The partial stays so the download can be resumed later.
                                if (!downloadInfo.isActive) {
                                    return Result.failure(Exception("Download cancelled"))
                                }
                                output.write(buffer, 0, read)
                                downloadInfo.updateBytesDownloaded(read.toLong())

                                // Report, how much has been downloaded.
                                val now = System.currentTimeMillis()
                                if (now - lastProgressReport >= PROGRESS_INTERVAL_MS) {
                                    downloadInfo.emitProgressChange()
                                    lastProgressReport = now
                                }
                            }
                        }
                    }
                } finally {
                    // Progress is persisted even on cancellation or an exception.
                    downloadInfo.persistProgressSnapshot()
                }
                downloadInfo.emitProgressChange()
            }
            name
        }

        // Applies only when the size is known. A size of 0 or less skips this check.
        if (file.size > 0 && part.length() != file.size) {
            return Result.failure(Exception("Size mismatch for DLC file ${file.id}: ${part.length()} != ${file.size}"))
        }

        // A checksum fetch failure fails the file but keeps the partial. Only a mismatch below
        // deletes it.
        val checksumInfo = fetchChecksum(checksumUrl).getOrElse { return Result.failure(it) }
        verifyChecksum(part, checksumInfo).onFailure { e ->
            part.delete()
            return Result.failure(e)
        }

        val targetName = targetNameFor(dir, file, fileName)
        // Any stale file under the chosen name is removed so the rename can succeed.
        val target = File(dir, targetName).apply { if (exists()) delete() }
        // renameTo can fail, for example across file systems, so a copy is used instead.
        if (!part.renameTo(target)) {
            // Fall back to copying when the rename fails.
            part.copyTo(target, overwrite = true)
            part.delete()
        }
        // The done record is written last, so its presence implies a verified target. A stop
        // before this point leaves no record, and the next run fetches the file again.
        doneRecord(dir, file).writeText(targetName)
        return Result.success(target)
    }

    /**
     * Fetches and parses the checksum manifest at [checksumUrl].
     *
     * @return `null` inside the result when there is no checksum URL or the manifest is unusable.
     */
    private fun fetchChecksum(checksumUrl: String): Result<ChecksumInfo?> {
        if (checksumUrl.isEmpty()) return Result.success(null)
        return try {
            Net.http.newCall(
                Request.Builder().url(checksumUrl).header("User-Agent", "GOG Galaxy").build(),
            ).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IOException("HTTP ${response.code}")
                }
                // A missing body becomes "", which parses to null and skips verification.
                Result.success(parseChecksumXml(response.body?.string() ?: ""))
            }
        } catch (e: Exception) {
            Timber.tag("GOG").w(e, "Checksum fetch failed: $checksumUrl")
            Result.failure(IOException("Failed to fetch DLC checksum: ${e.message}", e))
        }
    }

    /** Checks size and MD5 of [file] against [info]; passes when no checksum is available. */
    private fun verifyChecksum(file: File, info: ChecksumInfo?): Result<Unit> {
        // With no manifest or an empty md5, the file passes on the size check in downloadFile
        // alone.
        if (info == null || info.md5.isEmpty()) {
            Timber.tag("GOG").i("Checksum unavailable for ${file.name}; skipping verification")
            return Result.success(Unit)
        }
        if (info.totalSize > 0 && file.length() != info.totalSize) {
            return Result.failure(Exception("Size mismatch for ${file.name}: ${file.length()} != ${info.totalSize}"))
        }
        val actual = md5Of(file)
        if (!actual.equals(info.md5, ignoreCase = true)) {
            return Result.failure(Exception("MD5 mismatch for ${file.name}: expected ${info.md5}, got $actual"))
        }
        return Result.success(Unit)
    }

    /** MD5 of [file] as lowercase hex. */
    private fun md5Of(file: File): String {
        val md = MessageDigest.getInstance("MD5")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(1024 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                md.update(buffer, 0, read)
            }
        }
        // For a Byte, "%02x" adds 2^8 to negatives, so each byte gives exactly two digits.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Parses GOG's checksum XML.
     *
     * @return `null` when [xml] is blank, not a `file` document or cannot be parsed.
     */
    internal fun parseChecksumXml(xml: String): ChecksumInfo? {
        if (xml.isBlank()) return null
        return try {
            val factory = DocumentBuilderFactory.newInstance()
            // This rejects documents with a DOCTYPE. runCatching ignores parsers that do not
            // support the feature, so parsing still proceeds.
            runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
            runCatching { factory.isExpandEntityReferences = false }
            val document = factory.newDocumentBuilder().parse(xml.byteInputStream(Charsets.UTF_8))
            val root = document.documentElement
            if (root.tagName != "file") return null

            val chunkElements = root.getElementsByTagName("chunk")
            val chunks = (0 until chunkElements.length).mapNotNull { i ->
                val e = chunkElements.item(i) as? Element ?: return@mapNotNull null
                ChecksumChunk(
                    id = e.getAttribute("id").toIntOrNull() ?: i,
                    from = e.getAttribute("from").toLongOrNull() ?: return@mapNotNull null,
                    to = e.getAttribute("to").toLongOrNull() ?: return@mapNotNull null,
                    method = e.getAttribute("method"),
                    hash = e.textContent.trim(),
                )
            }
            ChecksumInfo(
                name = root.getAttribute("name"),
                md5 = root.getAttribute("md5"),
                totalSize = root.getAttribute("total_size").toLongOrNull() ?: 0L,
                chunks = chunks,
            )
        } catch (e: Exception) {
            Timber.tag("GOG").w(e, "Unparseable checksum XML")
            null
        }
    }

    /** File name for [file], avoiding names already taken by other files of the same DLC. */
    internal fun targetNameFor(dir: File, file: GogDownloadFile, resolved: String): String {
        val ownRecord = doneRecord(dir, file)
        val taken = dir.listFiles()
            ?.filter { it.isFile && it.name.endsWith(".done") && it != ownRecord }
            ?.map { it.readText().trim() }
            ?.toSet() ?: emptySet()
        if (resolved !in taken) return resolved

        // Prefix with the file id, then additionally with a counter.
        val prefix = safeName(file.id)
        // Example: "setup.exe" is taken and the id is "123", giving "123-setup.exe" and then
        // "123-2-setup.exe".
        return generateSequence(1) { it + 1 }
            .map { if (it == 1) prefix else "$prefix-$it" }
            .map { "$it-$resolved" }
            .first { it !in taken }
    }

    /** Data for the verification of a downloaded file based on GOG's checksum manifest. */
    data class ChecksumInfo(
        val name: String,
        /** Checksum of the complete file, empty when the manifest has none. */
        val md5: String,
        val totalSize: Long,
        val chunks: List<ChecksumChunk>,
    )

    /** A single part of a file with its checksum. */
    data class ChecksumChunk(
        val id: Int,
        val from: Long,
        val to: Long,
        val method: String,
        val hash: String,
    )

    /**
     * Determines the final file name of a downloaded DLC file.
     *
     * The Content-Disposition file name has priority, then the last segment of the URL path and
     * at last the [fallback]. Directory parts are dropped and unsafe characters replaced.
     */
    internal fun fileNameFor(contentDisposition: String?, encodedPath: String, fallback: String): String {
        val fromHeader = contentDisposition?.let {
            // filename* takes priority over filename. Example: `filename*=UTF-8''dlc%20pack.zip`
            // yields "dlc%20pack.zip", decoded to "dlc pack.zip", then "dlc_pack.zip".
            Regex("filename\\*\\s*=\\s*[^']*''([^;]+)", RegexOption.IGNORE_CASE).find(it)?.groupValues?.get(1)
                ?: Regex("filename\\s*=\\s*\"?([^\";]+)\"?", RegexOption.IGNORE_CASE).find(it)?.groupValues?.get(1)
        }
        val fromPath = encodedPath.substringAfterLast('/').ifEmpty { null }
        val candidate = (fromHeader ?: fromPath)
            ?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault(it) }
            ?.substringAfterLast('/')
            ?.substringAfterLast('\\')
        val name = candidate
            ?.let { safeName(it) }
            ?.takeIf { it.isNotEmpty() && it != "." && it != ".." }
        return name ?: fallback
    }

    /** [name] trimmed, with every character outside `A-Za-z0-9._-` replaced by `_`. */
    private fun safeName(name: String): String = name.trim().replace(Regex("[^A-Za-z0-9._-]"), "_")

    // ---- Applying DLC content ----------------------------------------------------------------------

    /**
     * Applies downloaded DLC files to the installation of a game.
     *
     * ZIP archives are extracted into [installDir]. EXE installers are listed in the
     * [PENDING_INSTALLER_FILE] marker to run before the next launch. Other files stay in [dir].
     */
    fun applyFiles(installDir: File, dir: File, names: List<String>, downloadInfo: DownloadInfo) {
        // The registered EXE installers are run during the subsequent launch.
        val exeFiles = mutableListOf<String>()

        // Written again below when this run has installers.
        File(dir, PENDING_INSTALLER_FILE).delete()

        for (name in names) {
            val file = File(dir, name)
            // A missing file throws. install turns this into a failure, and the applied marker is
            // not written.
            if (!file.isFile) throw IOException("Downloaded DLC file missing: ${file.absolutePath}")
            // The extension is lowercased, so ".ZIP" and ".EXE" match too.
            when (file.extension.lowercase()) {
                "zip" -> extractZip(file, installDir, downloadInfo)
                "exe" -> {
                    exeFiles.add(file.absolutePath)
                    Timber.tag("GOG").i("Installer ${file.name} will run before the next launch")
                }

                else -> Timber.tag("GOG").i("Left ${file.name} in ${dir.absolutePath}; not an archive or installer")
            }
        }

        if (exeFiles.isNotEmpty()) {
            // Queued installers have to run again, even if they ran before.
            for (exe in exeFiles) {
                val fileName = File(exe).name
                // Removing the installed records forces queued installers to run again at the next
                // launch.
                installedRecord(dir, fileName).delete()
            }
            File(dir, PENDING_INSTALLER_FILE).writeText(exeFiles.joinToString("\n"))
            File(dir, INSTALLER_FAILED_FILE).delete()
        }
    }

    /**
     * Extracts a ZIP archive into [root]. Entries that point outside of [root] are rejected.
     * Stops with an [IOException] when [downloadInfo] is no longer active.
     */
    internal fun extractZip(zip: File, root: File, downloadInfo: DownloadInfo? = null) {
        fun checkActive() {
            if (downloadInfo != null && !downloadInfo.isActive) {
                throw IOException("Download cancelled")
            }
        }

        val rootCanonical = root.canonicalFile

        /** Target file of a zip entry, if it stays inside of [rootCanonical]. */
        fun target(entryName: String): File {
            val output = File(rootCanonical, entryName).canonicalFile
            // Comparing with a trailing separator keeps a sibling such as "/game2" from passing as
            // inside "/game". An entry resolving to the root itself is allowed.
            if (output != rootCanonical && !output.path.startsWith(rootCanonical.path + File.separator)) {
                throw IOException("Zip entry escapes the install directory: $entryName")
            }
            return output
        }

        ZipFile(zip).use { archive ->
            val entries = archive.entries().toList()
            // Validate all paths before the first file is written, so that a malicious
            // entry at the end leaves nothing written.
            for (entry in entries) target(entry.name)
            for (entry in entries) {
                checkActive()
                val output = target(entry.name)
                if (entry.isDirectory) {
                    output.mkdirs()
                    continue
                }
                output.parentFile?.mkdirs()
                // Write to a temporary file first, so that an interrupted extraction never
                // leaves a truncated file behind.
                val temp = File.createTempFile(".gog-", ".part", output.parentFile)
                try {
                    archive.getInputStream(entry).use { input ->
                        temp.outputStream().use { stream ->
                            val buffer = ByteArray(262_144)
                            while (true) {
                                // Cancelling between buffers leaves the current target untouched.
                                // Entries already moved into place stay.
                                checkActive()
                                val read = input.read(buffer)
                                if (read == -1) break
                                stream.write(buffer, 0, read)
                            }
                        }
                    }
                    Files.move(
                        temp.toPath(),
                        output.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                } finally {
                    temp.delete()
                }
            }
        }
    }

    /** Marks that the installer [exeName] of this installation has been completed. */
    private fun installedRecord(dir: File, exeName: String): File = File(dir, "$exeName.installed")

    /**
     * Builds the command line that runs the pending installers listed in [marker] inside the
     * container. The installers install into a `rootdir` symlink in the DLC folder that points
     * to [gameDir].
     *
     * @return The command, or `null` when nothing is to be run now.
     */
    fun installerCommand(gameDir: File, marker: File): String? {
        val dir = marker.parentFile ?: return null

        // Only the file name of each listed line is kept and resolved against the marker's own
        // folder, so the absolute paths written by applyFiles still match if the install folder
        // moves.
        val executables = marker.readLines().filter { it.isNotBlank() }.map { File(dir, File(it.trim()).name) }
        val available = executables.filter { it.isFile }
        (executables - available.toSet()).forEach { missing ->
            Timber.tag("GOG").w("Pending DLC installer missing: ${missing.absolutePath}")
        }
        if (available.isEmpty()) {
            Timber.tag("GOG").w("No pending DLC installer left, dropping marker: ${marker.absolutePath}")
            marker.delete()
            return null
        }
        // Run nothing until every listed installer is present.
        if (available.size != executables.size) {
            Timber.tag("GOG").w("DLC installers of ${dir.name} are incomplete; staying pending")
            return null
        }
        // Installers that already left an installed record are skipped, so a retry runs only the
        // ones that did not finish.
        val missing = available.filterNot { installedRecord(dir, it.name).isFile }
        if (missing.isEmpty()) {
            marker.delete()
            return null
        }

        // A failed run from the last launch is retried now.
        val failed = File(dir, INSTALLER_FAILED_FILE)
        if (failed.exists()) {
            Timber.tag("GOG").w("DLC installer of ${dir.name} exited non-zero last launch; retrying")
            failed.delete()
        }

        // The installers target the game through a symlink inside the DLC folder.
        val rootDirLink = File(dir, "rootdir")
        // An existing non-symlink is deleted first. If the delete fails, as it does for a
        // non-empty folder, the check below returns null and the installer stays pending.
        if (!FileUtils.isSymlink(rootDirLink)) {
            if (rootDirLink.exists()) rootDirLink.delete()
            FileUtils.symlink(gameDir, rootDirLink)

            if (!FileUtils.isSymlink(rootDirLink)) {
                Timber.tag("GOG").e("Failed to create ${rootDirLink.absolutePath}; DLC installer of ${dir.name} stays pending")
                return null
            }
        }
        // This path is built from BONUS_DIR and the DLC folder name. It is not derived from
        // gameDir.
        val windowsDir = "A:\\${BONUS_DIR}\\${dir.name}"
        val options = "/VERYSILENT /SUPPRESSMSGBOXES /NORESTART /NOCANCEL /DIR=$windowsDir\\rootdir"

        // Each successful installer leaves an installed record; when all succeed the marker is
        // deleted, otherwise the failed marker is written.
        val run = missing.joinToString(" && ") {
            "$windowsDir\\${it.name} $options && echo done> $windowsDir\\${installedRecord(dir, it.name).name}"
        }
        // In cmd, the `||` branch runs when any command before it fails, so the pending marker is
        // deleted only when every installer and its record write succeed; otherwise the failed
        // marker is written and the pending marker stays for the next launch.
        return "$run && del /Q $windowsDir\\$PENDING_INSTALLER_FILE || echo failed> $windowsDir\\$INSTALLER_FAILED_FILE"
    }
}
