package app.jalmetra.utils

import android.content.Context
import app.jalmetra.PrefManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileTime
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.io.path.name
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import timber.log.Timber

/**
 * Provider-independent safety backups of a game's save files.
 *
 * A backup is a zip of the save files plus a JSON sidecar with metadata.
 * Roots without an explicit file list are backed up with their full
 * directory content; all other roots only contain the listed files.
 *
 * Per game, the newest [backupsToKeep] PRE_SYNC backups and the newest
 * PRE_RESTORE backup are kept.
 */
object CloudSaveBackupManager {

    private const val TAG = "SaveBackups"
    const val PROVIDER_GOG = "gog"
    const val PROVIDER_STEAM = "steam"
    const val PROVIDER_EPIC = "epic"
    const val PROVIDER_UBISOFT = "ubisoft"
    const val PROVIDER_EA = "ea"
    const val PROVIDER_ROCKSTAR = "rockstar"

    private const val DIR_NAME = "save_backups"
    private const val ZIP_EXT = ".zip"
    private const val JSON_EXT = ".json"
    private const val PART_EXT = ".part"
    private const val FILES_PREFIX = "files/"

    private const val MAX_TOTAL_BYTES = 512L * 1024 * 1024
    private const val DEFAULT_KEEP = 3
    private const val SIDECAR_VERSION = 1

    enum class Kind {
        /** Written before a sync. */
        PRE_SYNC,
        /** Written right before a restore replaces the current state (undo snapshot). */
        PRE_RESTORE,
    }

    /**
     * Result of a backup run.
     * [SKIPPED] means nothing had to be saved: disabled, nothing existing
     * locally, or the current state is unchanged since the last backup of the
     * same kind.
     * [SKIPPED_UNSAFE] means local save files existed but could not be backed
     * up (too large or not enough free space) - there is no safety net, so a
     * restore must abort.
     */
    enum class Outcome { WRITTEN, SKIPPED, SKIPPED_UNSAFE, FAILED }

    /** How many PRE_SYNC backups to keep per game; 0 disables them. */
    fun backupsToKeep(): Int = try {
        // A negative setting counts as 0, which disables PRE_SYNC backups.
        PrefManager.saveBackupsToKeep.coerceAtLeast(0)
    } catch (e: Exception) {
        Timber.tag(TAG).w(e, "Could not read save backup count, using default")
        DEFAULT_KEEP
    }

    /**
     * Save-file roots of one game that are put into a backup.
     * [files] == null means: all files under [dir], recursively, including
     * subdirectories. Otherwise only these files are backed up, with their
     * paths relative to [dir].
     */
    data class BackupRoot(val id: String, val dir: File, val files: List<File>? = null)

    /** Internal resolved representation of a root. */
    private class ResolvedRoot(val id: String, val path: Path, val wholeDir: Boolean, val files: List<Collected>)

    private class Collected(val rootId: String, val relPath: String, val path: Path, val size: Long, val mtime: Long)

    /** Metadata of a backup, stored next to its zip. */
    @Serializable
    private data class Sidecar(
        val version: Int,
        val provider: String,
        val gameId: String,
        val createdAt: Long,
        val kind: String,
        val fingerprint: String,
        val sizeBytes: Long,
        val fileCount: Int,
        val roots: List<SidecarRoot>,
    )

    @Serializable
    private data class SidecarRoot(val id: String, val absolutePath: String, val wholeDir: Boolean)

    /** A saved backup of one game, as listed by [listBackups]. */
    data class SaveBackup(
        val provider: String,
        val gameId: String,
        val file: File,
        val createdAt: Long,
        val sizeBytes: Long,
        val fileCount: Int,
        val kind: Kind,
    )

    /**
     * One lock for all games: backups and restores never run at the same time.
     */
    private val lock = Mutex()
    private val json = Json {
        /**
         * Extra keys in a sidecar do not stop it from being read.
         */
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Creates a lazy backup session for one game. The first successful
     * [BackupSession.ensure] call resolves [roots] and writes a PRE_SYNC
     * backup; later calls return the cached result.
     */
    fun session(
        context: Context,
        provider: String,
        gameId: String,
        roots: () -> List<BackupRoot>,
    ): BackupSession = BackupSession(context, provider, gameId, roots)

    /**
     * Lazily evaluated per-game backup session, see [session].
     * Thread-safe; the cached result is shared by all callers.
     */
    class BackupSession internal constructor(
        private val context: Context,
        private val provider: String,
        private val gameId: String,
        private val roots: () -> List<BackupRoot>,
    ) {
        private val mutex = Mutex()
        private var result: Boolean? = null

        suspend fun ensure(): Boolean = mutex.withLock {
            // The first result is cached even when false, so a failed backup is not retried within
            // the same session.
            result?.let { return@withLock it }
            val success = try {
                val resolved = withContext(Dispatchers.IO) { roots() }
                backup(context, provider, gameId, resolved)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Timber.tag(TAG).w(e, "Save backup roots failed for $provider/$gameId")
                false
            }
            result = success
            success
        }
    }

    /**
     * Backs up [roots] for [gameId]. A backup whose fingerprint matches the
     * newest existing backup of the same [kind] is not written again.
     * Returns whether a new backup was written.
     */
    suspend fun backup(
        context: Context,
        provider: String,
        gameId: String,
        roots: List<BackupRoot>,
        kind: Kind = Kind.PRE_SYNC,
    ): Boolean = lock.withLock {
        // True only for WRITTEN; SKIPPED also yields false.
        withContext(Dispatchers.IO) {
            backupLocked(context, provider, gameId, roots, kind)
        } == Outcome.WRITTEN
    }

    /** All saved backups of one game, newest first. */
    fun listBackups(context: Context, provider: String, gameId: String): List<SaveBackup> {
        return try {
            readBackups(gameDir(context, provider, gameId), provider, gameId).map { it.first }
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "Listing save backups failed for $provider/$gameId")
            emptyList()
        }
    }

    /**
     * Restores [backup] over the current state. The current state is first
     * backed up as a PRE_RESTORE snapshot (the backup being restored is
     * excluded from pruning); if that fails or is unsafe, nothing is
     * restored. Every entry is written to a temporary file and moved into
     * place; in whole-directory roots, files missing from the backup are
     * removed. A restore that fails midway is rolled back to the newest other
     * PRE_RESTORE snapshot, or, if no saves existed locally before, its
     * written files are removed. A restored PRE_RESTORE backup is deleted
     * afterwards. A backup whose zip or sidecar is missing is refused.
     * True on success.
     */
    suspend fun restore(context: Context, backup: SaveBackup): Boolean = lock.withLock {
        withContext(Dispatchers.IO) {
            restoreLocked(context, backup)
        }
    }

    /** Deletes a backup zip together with its sidecar. */
    fun deleteBackup(backup: SaveBackup): Boolean {
        return try {
            // A file that is already missing counts as deleted.
            val zipDeleted = !backup.file.exists() || backup.file.delete()
            val sidecar = sidecarOf(backup.file)
            val sidecarDeleted = !sidecar.exists() || sidecar.delete()
            zipDeleted && sidecarDeleted
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "Deleting save backup ${backup.file} failed")
            false
        }
    }

    internal fun backupLocked(
        context: Context,
        provider: String,
        gameId: String,
        roots: List<BackupRoot>,
        kind: Kind,
        keepFile: File? = null,
    ): Outcome {
        try {
            // A count of 0 disables only PRE_SYNC backups; PRE_RESTORE snapshots are still written
            // so a restore keeps its undo.
            if (kind == Kind.PRE_SYNC && backupsToKeep() == 0) return Outcome.SKIPPED
            val resolved = roots.mapNotNull(::resolveRoot)
            val files = resolved.flatMap { it.files }
            if (files.isEmpty()) return Outcome.SKIPPED

            val totalSize = files.sumOf { it.size }
            // 512L * 1024 * 1024 = 536,870,912 bytes.
            if (totalSize > MAX_TOTAL_BYTES) {
                Timber.tag(TAG).w("Save backup skipped for $provider/$gameId: $totalSize bytes exceeds the limit")
                return Outcome.SKIPPED_UNSAFE
            }

            val dir = gameDir(context, provider, gameId)
            if (!dir.isDirectory && !dir.mkdirs()) {
                throw IOException("Cannot create $dir")
            }
            // PRE_SYNC backups are pruned before the free-space check below;
            // keepFile (the backup being restored) is exempt
            if (kind == Kind.PRE_SYNC) prune(dir, provider, gameId, kind, keepFile = keepFile)
            // require twice the backup size as free space
            val freeSpace = context.filesDir.usableSpace
            // A 300 MiB backup needs at least 600 MiB usable.
            if (freeSpace < 2 * totalSize) {
                Timber.tag(TAG).w("Save backup skipped for $provider/$gameId: not enough free space for $totalSize bytes")
                return Outcome.SKIPPED_UNSAFE
            }
            val fingerprint = fingerprint(resolved, files)
            val existing = readBackups(dir, provider, gameId)
            // Compared only with the newest backup of the same kind; readBackups returns newest
            // first.
            if (existing.firstOrNull { it.first.kind == kind }?.second?.fingerprint == fingerprint) {
                Timber.tag(TAG).i("Save backup skipped for $provider/$gameId: unchanged since the last ${kind.name} backup")
                return Outcome.SKIPPED
            }
            // remove leftover partial files
            dir.listFiles()?.filter { it.name.endsWith(PART_EXT) }?.forEach { it.delete() }

            // Names have millisecond resolution; the time is bumped until neither name exists, and
            // createdAt always equals the millis used in the name.
            var millis = System.currentTimeMillis()
            while (true) {
                val stamp = stamp(millis)
                if (File(dir, stamp + ZIP_EXT).exists() || File(dir, stamp + JSON_EXT).exists()) {
                    millis++
                    continue
                }
                val zipFile = File(dir, stamp + ZIP_EXT)
                val jsonFile = File(dir, stamp + JSON_EXT)
                val zipPart = File(dir, stamp + ZIP_EXT + PART_EXT)
                val jsonPart = File(dir, stamp + JSON_EXT + PART_EXT)
                try {
                    ZipOutputStream(FileOutputStream(zipPart).buffered()).use { zip ->
                        for (file in files) {
                            val entry = ZipEntry(FILES_PREFIX + file.rootId + "/" + file.relPath)
                            entry.time = file.mtime
                            zip.putNextEntry(entry)
                            Files.newInputStream(file.path, LinkOption.NOFOLLOW_LINKS).use { input ->
                                input.copyTo(zip)
                            }
                            zip.closeEntry()
                        }
                    }
                    val sidecar = Sidecar(
                        version = SIDECAR_VERSION,
                        provider = provider,
                        gameId = gameId,
                        createdAt = millis,
                        kind = kind.name,
                        fingerprint = fingerprint,
                        sizeBytes = totalSize,
                        fileCount = files.size,
                        roots = resolved.map { SidecarRoot(it.id, it.path.toString(), it.wholeDir) },
                    )
                    jsonPart.writeText(json.encodeToString(sidecar))
                    // the zip is finalized first: only a sidecar makes a
                    // backup visible
                    if (!zipPart.renameTo(zipFile)) {
                        throw IOException("Cannot finalize ${zipFile.name}")
                    }
                    if (!jsonPart.renameTo(jsonFile)) {
                        // Removes the already finalized zip so no orphan is left without its
                        // sidecar.
                        zipFile.delete()
                        throw IOException("Cannot finalize ${jsonFile.name}")
                    }
                } finally {
                    // After successful renames these files no longer exist and the deletes do
                    // nothing; on failure they remove the partial output.
                    zipPart.delete()
                    jsonPart.delete()
                }

                Timber.tag(TAG).i("Save backup $kind for $provider/$gameId: ${files.size} file(s), $totalSize bytes -> ${zipFile.name}")
                prune(dir, provider, gameId, kind, keepFile = keepFile)
                return Outcome.WRITTEN
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "Save backup failed for $provider/$gameId")
            return Outcome.FAILED
        }
    }

    /**
     * Keeps the newest [backupsToKeep] PRE_SYNC backups, or the newest
     * PRE_RESTORE backup, depending on [kind]. [keepFile] is never deleted.
     */
    private fun prune(dir: File, provider: String, gameId: String, kind: Kind, keepFile: File?) {
        val keep = if (kind == Kind.PRE_SYNC) backupsToKeep() else 1
        // readBackups is newest first, so drop(keep) leaves only older ones; keepFile is filtered
        // after drop, so with keep 3 and five backups the two oldest go unless one of them is
        // keepFile.
        readBackups(dir, provider, gameId).filter { it.first.kind == kind }
            .drop(keep)
            .filter { it.first.file.absoluteFile != keepFile?.absoluteFile }
            .forEach { deleteBackup(it.first) }
    }

    internal fun restoreLocked(context: Context, backup: SaveBackup): Boolean {
        val sidecarFile = sidecarOf(backup.file)
        if (!backup.file.isFile || !sidecarFile.isFile) {
            Timber.tag(TAG).w("Save restore refused: ${backup.file.name} or its sidecar is missing")
            return false
        }
        // A sidecar that cannot be parsed throws out of restore instead of returning false.
        val meta = json.decodeFromString<Sidecar>(sidecarFile.readText())

        // the complete plan is built and verified before anything is changed
        val plan = planRestore(backup.file, meta)

        // undo snapshot of the current state; the restore stops if it fails
        val preRestoreRoots = meta.roots.map { root ->
            val dir = File(root.absolutePath)
            if (root.wholeDir) return@map BackupRoot(root.id, dir)
            // For listed-file roots, only current files at paths this restore will overwrite are
            // snapshotted; Path.startsWith compares whole components, and paths that do not exist
            // yet are dropped when resolved.
            val rootPath = plan.roots.getValue(root.id)
            BackupRoot(root.id, dir, plan.entries.keys.filter { it.startsWith(rootPath) }.map { it.toFile() })
        }
        val hadLocalSaves = preRestoreRoots.mapNotNull(::resolveRoot).any { it.files.isNotEmpty() }
        // keepFile keeps pruning of PRE_RESTORE backups, which keeps only one, from deleting the
        // backup being restored when that backup is itself a PRE_RESTORE snapshot.
        val preRestore = backupLocked(context, meta.provider, meta.gameId, preRestoreRoots, Kind.PRE_RESTORE, keepFile = backup.file)
        // SKIPPED is accepted: then nothing existed locally, or an identical PRE_RESTORE snapshot
        // already exists and serves as the undo.
        if (preRestore == Outcome.FAILED || preRestore == Outcome.SKIPPED_UNSAFE) {
            Timber.tag(TAG).w("Save restore aborted: could not back up the current saves first")
            return false
        }

        try {
            applyRestore(backup.file, plan)
        } catch (e: Exception) {
            // put the previous state back from a snapshot, then report the
            // restore as failed
            Timber.tag(TAG).w(e, "Save restore failed midway for ${meta.provider}/${meta.gameId}, rolling back")
            // Normally this picks the snapshot just written above, or the identical one that made
            // it skip; failures inside are only logged, and the original exception is still
            // rethrown below.
            if (hadLocalSaves) {
                rollBack(context, meta.provider, meta.gameId, backup.file)
            } else {
                // nothing existed locally before: the written files are removed again
                plan.entries.keys.forEach { path ->
                    runCatching { Files.deleteIfExists(path) }
                        .onFailure { Timber.tag(TAG).e(it, "Removing $path failed") }
                }
            }
            // A restore that fails midway throws to the caller rather than returning false.
            throw e
        }
        Timber.tag(TAG).i("Restored ${plan.entries.size} save file(s) for ${meta.provider}/${meta.gameId} from ${backup.file.name}")

        // a restored undo snapshot is deleted
        if (backup.kind == Kind.PRE_RESTORE) deleteBackup(backup)
        return true
    }

    /**
     * Writes the planned entries of [zipFile] into place via temporary files,
     * then removes files missing from the backup in whole-directory roots.
     */
    private fun applyRestore(zipFile: File, plan: RestorePlan) {
        // All restored files get one common modification time.
        val now = System.currentTimeMillis()
        ZipFile(zipFile).use { zip ->
            for ((destination, entryName) in plan.entries) {
                val entry = zip.getEntry(entryName) ?: throw IOException("Backup entry vanished: $entryName")
                val parent = destination.parent ?: throw IOException("No parent for $destination")
                Files.createDirectories(parent)
                // Checked again right before writing, after createDirectories; rootOf picks the
                // nearest root, so nested roots are checked against the innermost one.
                checkNoSymlinks(plan.roots.getValue(rootOf(plan.roots, destination)), destination)
                // The temporary file sits in the destination's own directory, so the move stays on
                // one file system.
                val temp = parent.resolve("." + destination.fileName + ".restore" + PART_EXT)
                try {
                    zip.getInputStream(entry).use { input ->
                        Files.newOutputStream(
                            temp,
                            StandardOpenOption.CREATE,
                            StandardOpenOption.TRUNCATE_EXISTING,
                            StandardOpenOption.WRITE,
                            LinkOption.NOFOLLOW_LINKS,
                        ).use { output -> input.copyTo(output) }
                    }
                    try {
                        // ATOMIC_MOVE may throw AtomicMoveNotSupportedException, an IOException,
                        // which falls back to the plain move below.
                        Files.move(temp, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
                    } catch (_: IOException) {
                        // no atomic move possible: plain replacement
                        Files.move(temp, destination, StandardCopyOption.REPLACE_EXISTING)
                    }
                } finally {
                    Files.deleteIfExists(temp)
                }
                // restored files get the current time as modification time
                Files.setLastModifiedTime(destination, FileTime.fromMillis(now))
            }
        }

        // in whole-directory roots, files not in the backup are removed
        for ((id, root) in plan.roots) {
            // Roots whose directory is missing or is itself a symlink are left alone.
            if (plan.wholeDir[id] != true || !Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) continue
            // Runs only after every entry was written, so a failure while writing leaves extra
            // files in place; paths are normalized to match the normalized plan keys.
            walkRegularFiles(root)
                .filterNot { it.normalize() in plan.entries }
                .forEach { Files.deleteIfExists(it) }
        }
    }

    /** Rolls back to the newest PRE_RESTORE backup other than [restoring]; errors are logged only. */
    private fun rollBack(context: Context, provider: String, gameId: String, restoring: File) {
        try {
            val undo = readBackups(gameDir(context, provider, gameId), provider, gameId)
                .map { it.first }
                .filter { it.kind == Kind.PRE_RESTORE && it.file.absoluteFile != restoring.absoluteFile }
                .maxByOrNull { it.createdAt }
            if (undo == null) {
                Timber.tag(TAG).w("No pre-restore backup to roll back to for $provider/$gameId")
                return
            }
            val meta = json.decodeFromString<Sidecar>(sidecarOf(undo.file).readText())
            applyRestore(undo.file, planRestore(undo.file, meta))
            Timber.tag(TAG).i("Rolled back $provider/$gameId to ${undo.file.name}")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "Roll back failed for $provider/$gameId")
        }
    }

    /** A verified assignment of backup entries to current paths. */
    private class RestorePlan(
        val roots: Map<String, Path>,
        val wholeDir: Map<String, Boolean>,
        val entries: Map<Path, String>,
    )

    /**
     * Builds the target plan of a restore. Every target is checked to stay
     * inside its root and not to pass through a symlink; anything thrown
     * here is reported before the current state is touched.
     */
    private fun planRestore(zipFile: File, meta: Sidecar): RestorePlan {
        val roots = meta.roots.associate { it.id to Paths.get(it.absolutePath).normalize() }
        val wholeDir = meta.roots.associate { it.id to it.wholeDir }
        for (root in roots.values) {
            requireRealPath(root)
        }
        val entries = LinkedHashMap<Path, String>()
        ZipFile(zipFile).use { zip ->
            for (entry in zip.entries()) {
                if (entry.isDirectory) continue
                if (!entry.name.startsWith(FILES_PREFIX)) continue
                // Backslashes are treated as separators, like "/".
                val rest = entry.name.removePrefix(FILES_PREFIX).replace('\\', '/')
                // Picks the longest root id that prefixes the entry, so with ids "save" and
                // "save/slot1" the entry "files/save/slot1/a.dat" goes to "save/slot1" as "a.dat",
                // not to "save" as "slot1/a.dat".
                val rootId = roots.keys.filter { rest.startsWith("$it/") }.maxByOrNull { it.length }
                    ?: throw IOException("Backup entry has no recorded root: ${entry.name}")
                // Leading slashes are trimmed, because resolving an absolute path would replace
                // the root instead of going below it.
                val relPath = rest.substring(rootId.length + 1).trimStart('/')
                if (relPath.isBlank()) continue
                val root = roots.getValue(rootId)
                val destination = root.resolve(relPath).normalize()
                // Checked after normalize, so an entry like "files/r/../../x" that leaves its
                // root, or one naming the root itself, is rejected.
                if (!destination.startsWith(root) || destination == root) {
                    throw IOException("Backup entry escapes its root: ${entry.name}")
                }
                checkNoSymlinks(root, destination)
                // A directory at the target cannot be replaced by a file, so the plan is refused
                // up front.
                if (Files.isDirectory(destination, LinkOption.NOFOLLOW_LINKS)) {
                    throw IOException("Backup entry target is a directory: $destination")
                }
                // Insertion order follows the zip; a duplicate target keeps the last entry name.
                entries[destination] = entry.name
            }
        }
        return RestorePlan(roots, wholeDir, entries)
    }

    /** The recorded root with the longest matching path behind [destination]. */
    private fun rootOf(roots: Map<String, Path>, destination: Path): String =
        roots.filter { (_, root) -> destination.startsWith(root) }
            .maxByOrNull { it.value.nameCount }
            ?.key
            ?: throw NoSuchElementException()

    /** The nearest existing ancestor of a root must be a real directory. */
    private fun requireRealPath(root: Path) {
        var ancestor: Path? = root
        while (ancestor != null && !Files.exists(ancestor, LinkOption.NOFOLLOW_LINKS)) {
            ancestor = ancestor.parent
        }
        if (ancestor == null) return // nothing on the path exists
        // toRealPath resolves links anywhere on the path, so a symlink higher up than the root is
        // refused as well; a root not created yet passes if its nearest existing ancestor is a
        // real directory.
        if (!Files.isDirectory(ancestor, LinkOption.NOFOLLOW_LINKS) || ancestor.toRealPath() != ancestor) {
            throw IOException("Refusing to restore into a symlinked save root: $root")
        }
    }

    /** No component on the way from a root to [destination] may be a symlink. */
    private fun checkNoSymlinks(root: Path, destination: Path) {
        var current: Path? = destination
        // Stops at the root; the root itself is covered by requireRealPath.
        while (current != null && current.startsWith(root) && current != root) {
            if (Files.isSymbolicLink(current)) {
                throw IOException("Refusing to write through a symlink: $current")
            }
            current = current.parent
        }
    }

    /** Resolves [root] to its canonical path and the files to back up; null if it cannot be resolved. */
    private fun resolveRoot(root: BackupRoot): ResolvedRoot? {
        // A listed file is accepted under the root path as given or under its canonical form;
        // either way it is re-resolved below the canonical root.
        val given = root.dir.absoluteFile.toPath().normalize()
        val canonical = try {
            root.dir.canonicalFile.toPath()
        } catch (_: IOException) {
            // A root that cannot be canonicalized is dropped instead of failing the backup.
            return null
        }
        if (root.files == null) {
            val collected = if (Files.isDirectory(canonical)) {
                walkRegularFiles(canonical).mapNotNull { collect(root.id, canonical, it) }
            } else {
                emptyList()
            }
            // A missing or empty directory still yields a whole-directory root; if other roots
            // make the backup happen, restoring it later removes every regular file found in that
            // directory.
            return ResolvedRoot(root.id, canonical, wholeDir = true, files = collected)
        }

        val collected = root.files.mapNotNull { file ->
            val path = file.absoluteFile.toPath().normalize()
            val relativePath = when {
                path.startsWith(given) -> given.relativize(path)
                path.startsWith(canonical) -> canonical.relativize(path)
                else -> {
                    Timber.tag(TAG).w("Save backup ignores ${path}: outside root $given")
                    return@mapNotNull null
                }
            }
            if (relativePath.toString().isEmpty()) return@mapNotNull null
            val candidate = canonical.resolve(relativePath).normalize()
            // A relative path with ".." that leads out of the root after normalize is dropped.
            if (!candidate.startsWith(canonical)) return@mapNotNull null
            // skip files reached through a symlink
            var current: Path? = candidate
            while (current != null && current != canonical) {
                if (Files.isSymbolicLink(current)) {
                    Timber.tag(TAG).w("Save backup ignores $candidate: symlink in path")
                    return@mapNotNull null
                }
                current = current.parent
            }
            if (!Files.isRegularFile(candidate, LinkOption.NOFOLLOW_LINKS)) return@mapNotNull null
            collect(root.id, canonical, candidate)
        }.distinctBy { it.relPath }
        return ResolvedRoot(root.id, canonical, wholeDir = false, files = collected)
    }

    private fun collect(rootId: String, root: Path, path: Path): Collected? {
        val attrs = try {
            Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        } catch (_: NoSuchFileException) {
            return null // file is gone
        }
        if (!attrs.isRegularFile) return null
        // Joined with "/" on every platform, so zip entry names and fingerprints do not depend on
        // the separator.
        val relPath = root.relativize(path).joinToString("/") { it.toString() }
        return Collected(rootId, relPath, path, attrs.size(), attrs.lastModifiedTime().toMillis())
    }

    private fun walkRegularFiles(root: Path): List<Path> {
        val out = mutableListOf<Path>()
        // No FOLLOW_LINKS: symlinks report isRegularFile false and symlinked directories are not
        // entered.
        Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                // only regular files; symlinks are not followed
                if (attrs.isRegularFile) out.add(file)
                return FileVisitResult.CONTINUE
            }

            override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult {
                // skip unreadable files instead of failing the walk
                Timber.tag(TAG).w("Save backup skipped ${file.name}: ${exc.message}")
                return FileVisitResult.CONTINUE
            }
        })
        return out
    }

    /**
     * SHA-1 over the roots and every file's root, relative path, size and
     * mtime; an identical fingerprint means nothing changed.
     */
    private fun fingerprint(roots: List<ResolvedRoot>, files: List<Collected>): String {
        val digest = MessageDigest.getInstance("SHA-1")
        // Sorted so the order of roots and of the directory walk does not change the fingerprint;
        // file contents are not hashed, only size and mtime stand for them.
        roots.map { "root:${it.id}|${it.path}|${it.wholeDir}" }.sorted().forEach {
            digest.update(it.toByteArray(Charsets.UTF_8))
            digest.update('\n'.code.toByte())
        }
        files.map { "${it.rootId}/${it.relPath}|${it.size}|${it.mtime}" }.sorted().forEach {
            digest.update(it.toByteArray(Charsets.UTF_8))
            digest.update('\n'.code.toByte())
        }
        // SHA-1 yields 20 bytes, so 40 hex characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** All backups (paired with their metadata) of one game, newest first. */
    private fun readBackups(dir: File, provider: String, gameId: String): List<Pair<SaveBackup, Sidecar>> {
        // A missing directory gives null here, and so no backups.
        val jsons = dir.listFiles { f -> f.isFile && f.name.endsWith(JSON_EXT) } ?: return emptyList()
        return jsons.mapNotNull { jsonFile ->
            val zipFile = File(dir, jsonFile.name.removeSuffix(JSON_EXT) + ZIP_EXT)
            // A sidecar whose zip is missing is ignored.
            if (!zipFile.isFile) return@mapNotNull null
            val meta = try {
                json.decodeFromString<Sidecar>(jsonFile.readText())
            } catch (e: Exception) {
                return@mapNotNull null
            }
            val kind = Kind.entries.firstOrNull { it.name == meta.kind } ?: return@mapNotNull null
            // Sidecars of another version, provider or game are ignored even if placed in this
            // directory.
            if (meta.version != SIDECAR_VERSION || meta.provider != provider || meta.gameId != gameId) return@mapNotNull null
            SaveBackup(provider, gameId, zipFile, meta.createdAt, meta.sizeBytes, meta.fileCount, kind) to meta
        }.sortedWith(
            compareByDescending<Pair<SaveBackup, Sidecar>> { it.first.createdAt }
                .thenByDescending { it.first.file.name },
        )
    }

    /**
     * Backup directory of a game. Characters outside [A-Za-z0-9._-] are
     * replaced so nothing can escape the save_backups directory.
     */
    private fun gameDir(context: Context, provider: String, gameId: String): File =
        File(File(context.filesDir, DIR_NAME), safe(provider) + "_" + safe(gameId))

    /**
     * For example, "a b/c" becomes "a_b_c".
     */
    private fun safe(value: String): String = value.replace(Regex("[^A-Za-z0-9._-]"), "_")

    private fun sidecarOf(zip: File): File =
        File(zip.parentFile, zip.name.removeSuffix(ZIP_EXT) + JSON_EXT)

    private fun stamp(millis: Long): String =
        SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(Date(millis))
}
