package app.jalmetra.mods

import app.jalmetra.data.ModOverwriteManifest
import app.jalmetra.data.ModPlacementMode
import java.io.File
import java.nio.file.Files
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private val modJson = Json { ignoreUnknownKeys = true }

/** Writes [text] to [file] through a prepared file beside it, so a crash leaves the old or the new whole. */
private fun writeDurably(file: File, text: String) {
    file.parentFile?.mkdirs()
    val prepared = File(file.parentFile, "${file.name}.tmp")
    prepared.writeText(text)
    replaceWithPreparedFile(prepared, file)
}

/** The steps of one deploy, in order; the journal on disk holds the last one reached. */
@Serializable
enum class ModDeploymentCheckpoint {
    PLANNED,
    PREPARING,
    APPLYING,
    VERIFYING,
    ROLLING_BACK,
    ROLLED_BACK,
    RECOVERY_REQUIRED,
    COMMITTED,
    ;

    /** A deploy that ended: its files are in a known state. */
    val finished: Boolean get() = this == ROLLED_BACK || this == COMMITTED
}

@Serializable
data class ModDeploymentJournal(
    val installId: String,
    val appId: String,
    val checkpoint: ModDeploymentCheckpoint,
    val detail: String,
    val targets: List<String>,
    val updatedAt: Long,
)

/** One journal file per install under the app's mod folder, written at each step of a deploy. */
object ModDeploymentJournalStore {
    private fun file(ownershipRoot: File, installId: String) = File(ownershipRoot, "journals/$installId.json")

    fun begin(ownershipRoot: File, installId: String, appId: String, plan: ModMaterializationPlan): ModDeploymentJournal =
        write(
            ownershipRoot,
            ModDeploymentJournal(
                installId, appId, ModDeploymentCheckpoint.PLANNED, "",
                plan.operations.map { it.target.absolutePath }, System.currentTimeMillis(),
            ),
        )

    fun checkpoint(
        ownershipRoot: File,
        journal: ModDeploymentJournal,
        checkpoint: ModDeploymentCheckpoint,
        detail: String,
    ): ModDeploymentJournal =
        write(ownershipRoot, journal.copy(checkpoint = checkpoint, detail = detail, updatedAt = System.currentTimeMillis()))

    private fun write(ownershipRoot: File, journal: ModDeploymentJournal): ModDeploymentJournal {
        writeDurably(file(ownershipRoot, journal.installId), modJson.encodeToString(journal))
        return journal
    }

    fun delete(ownershipRoot: File, installId: String) {
        file(ownershipRoot, installId).delete()
    }

    /**
     * The journals of deploys that stopped part-way (the app was killed during one): each is marked
     * RECOVERY_REQUIRED and returned, so its install can be verified or repaired.
     */
    fun reconcile(ownershipRoot: File): List<ModDeploymentJournal> =
        File(ownershipRoot, "journals").listFiles { f -> f.name.endsWith(".json") }.orEmpty()
            .mapNotNull { runCatching { modJson.decodeFromString<ModDeploymentJournal>(it.readText()) }.getOrNull() }
            .filterNot { it.checkpoint.finished }
            .map {
                if (it.checkpoint == ModDeploymentCheckpoint.RECOVERY_REQUIRED) it
                else checkpoint(ownershipRoot, it, ModDeploymentCheckpoint.RECOVERY_REQUIRED, "Interrupted at ${it.checkpoint}")
            }
}

data class ModDeploymentVerification(val issues: List<ModVerificationIssue>) {
    val successful: Boolean get() = issues.isEmpty()
}

/** Checks that each planned file is in place: a copy holds its source's bytes, a link points at its source. */
object ModDeploymentVerifier {
    fun verify(plan: ModMaterializationPlan): ModDeploymentVerification =
        ModDeploymentVerification(
            plan.files.mapNotNull { file ->
                val path = file.target.toPath()
                val issue = when {
                    file.mode == ModPlacementMode.SYMLINK -> if (!Files.isSymbolicLink(path)) {
                        ModVerificationIssueType.MISSING
                    } else if (Files.readSymbolicLink(path) != file.source.toPath()) {
                        ModVerificationIssueType.MODIFIED
                    } else {
                        null
                    }
                    !file.target.isFile -> ModVerificationIssueType.MISSING
                    ModMaterializer.sha256(file.target) != ModMaterializer.sha256(file.source) -> ModVerificationIssueType.MODIFIED
                    else -> null
                }
                issue?.let { ModVerificationIssue(it, file.target.absolutePath, file.sourceRelativePath, plan.installId) }
            },
        )
}

/** Checks that an install's owned files are there and hold what it wrote (links: that they are links). */
fun ModDeploymentVerifier.verifyPresence(manifest: ModOwnershipManifest): ModDeploymentVerification =
    ModDeploymentVerification(manifest.files.filter { it.active }.mapNotNull { checkOwned(manifest.installId, it) })

fun ModDeploymentVerifier.checkOwned(installId: String, file: ModOwnedFile): ModVerificationIssue? {
    val target = File(file.targetPath)
    val type = when {
        file.mode == ModPlacementMode.SYMLINK -> ModVerificationIssueType.MISSING.takeUnless { Files.isSymbolicLink(target.toPath()) }
        !target.isFile -> ModVerificationIssueType.MISSING
        ModMaterializer.sha256(target) != file.installedHash -> ModVerificationIssueType.MODIFIED
        else -> null
    }
    return type?.let { ModVerificationIssue(it, file.targetPath, file.sourceRelativePath, installId) }
}

/** A file an install placed, with what it wrote there and, for an overwrite, where the original is kept. */
@Serializable
data class ModOwnedFile(
    val targetPath: String,
    val targetRoot: String,
    val targetRelativePath: String,
    val sourceRelativePath: String,
    val mode: ModPlacementMode,
    val installedHash: String,
    val backupPath: String = "",
    val rootPath: String = "",
    val active: Boolean = true,
    val stale: Boolean = false,
) {
    val normalizedTargetKey: String get() = WindowsPathIdentity.absoluteKey(File(targetPath))
}

/** What an install owns in the game's folders: the record that disabling and removal trust. */
@Serializable
data class ModOwnershipManifest(
    val installId: String,
    val appId: String,
    val state: ModOwnershipState,
    val profileId: String,
    val priority: Int,
    val files: List<ModOwnedFile>,
    val reviewedPlan: ModInstallPlan? = null,
)

/** The reviewed placement a deploy recorded, to deploy the same way again. */
fun reviewedPlanOrNull(manifest: ModOwnershipManifest): ModInstallPlan? = manifest.reviewedPlan

object ModOwnershipStore {
    private fun file(root: File, installId: String) = File(root, "ownership/$installId.json")

    fun read(root: File, installId: String): ModOwnershipManifest? =
        file(root, installId).takeIf(File::isFile)
            ?.let { runCatching { modJson.decodeFromString<ModOwnershipManifest>(it.readText()) }.getOrNull() }

    /** Writes [manifest]; the record it replaces is kept as the install's previous deployment. */
    fun write(root: File, manifest: ModOwnershipManifest) {
        val current = file(root, manifest.installId)
        if (current.isFile) current.copyTo(previousFile(root, manifest.installId), overwrite = true)
        writeDurably(current, modJson.encodeToString(manifest))
    }

    /** The targets [ownership] says its install placed and that still hold what it wrote: its own files, not the game's. */
    fun ownTargets(ownership: ModOwnershipManifest): Set<String> = ownership.files
        .filter { it.active && ModDeploymentVerifier.checkOwned(ownership.installId, it) == null }.mapTo(HashSet()) { it.normalizedTargetKey }

    private fun previousFile(root: File, installId: String) = File(root, "ownership/$installId.previous.json")

    fun readPrevious(cacheRoot: File, installId: String): ModOwnershipManifest? =
        previousFile(cacheRoot, installId).takeIf(File::isFile)
            ?.let { runCatching { modJson.decodeFromString<ModOwnershipManifest>(it.readText()) }.getOrNull() }

    fun delete(root: File, installId: String) {
        file(root, installId).delete()
        previousFile(root, installId).delete()
    }

    fun create(
        appId: String,
        plan: ModMaterializationPlan,
        overwrites: List<ModOverwriteManifest>,
        profileId: String,
        priority: Int,
        preservedFiles: List<ModOwnedFile> = emptyList(),
    ): ModOwnershipManifest {
        val backups = overwrites.associate { WindowsPathIdentity.absoluteKey(File(it.targetPath)) to it.backupPath }
        val files = plan.files.map { planned ->
            ModOwnedFile(
                targetPath = planned.target.absolutePath,
                targetRoot = planned.targetRoot,
                targetRelativePath = planned.targetRelativePath,
                sourceRelativePath = planned.sourceRelativePath,
                mode = planned.mode,
                installedHash = if (planned.mode == ModPlacementMode.SYMLINK) "" else ModMaterializer.sha256(planned.target),
                backupPath = backups[planned.normalizedTargetKey].orEmpty(),
                rootPath = planned.root.absolutePath,
            )
        }
        val planned = files.map { it.normalizedTargetKey }.toSet()
        return ModOwnershipManifest(
            installId = plan.installId,
            appId = appId,
            state = ModOwnershipState.ACTIVE,
            profileId = profileId,
            priority = priority,
            files = files + preservedFiles.filter { it.normalizedTargetKey !in planned },
            reviewedPlan = plan.reviewedPlan,
        )
    }
}

/** [preserved]: owned files left in place because they changed since the install wrote them. */
data class ModOwnershipCleanupResult(
    val removed: Int,
    val restored: Int,
    val preserved: List<ModOwnedFile>,
) {
    val skippedPaths: List<String> get() = preserved.map { it.targetPath }
}

object ModOwnershipReconciler {
    /**
     * Takes an install's active files (those with [normalizedTargetKeys], or all) out of the game:
     * a file that still holds what the install wrote is deleted, or its original put back from the
     * backup when [restoreBackups]; a file changed since is kept and returned as preserved (stale).
     */
    fun removeOwnedFiles(
        ownership: ModOwnershipManifest,
        overwrites: List<ModOverwriteManifest>,
        normalizedTargetKeys: Set<String>? = null,
        restoreBackups: Boolean = true,
    ): ModOwnershipCleanupResult {
        val backups = overwrites.associateBy { WindowsPathIdentity.absoluteKey(File(it.targetPath)) }
        var removed = 0
        var restored = 0
        val preserved = mutableListOf<ModOwnedFile>()
        ownership.files
            .filter { it.active && (normalizedTargetKeys == null || it.normalizedTargetKey in normalizedTargetKeys) }
            .sortedByDescending { it.targetPath.length }
            .forEach { owned ->
                val target = File(owned.targetPath)
                val path = target.toPath()
                val ours = ModDeploymentVerifier.checkOwned(ownership.installId, owned) == null
                val present = target.exists() || Files.isSymbolicLink(path)
                if (present && !ours) {
                    preserved += owned.copy(stale = true)
                    return@forEach
                }
                val backup = backups[owned.normalizedTargetKey]?.backupPath?.takeIf(String::isNotBlank)?.let(::File)
                if (present) Files.delete(path)
                if (restoreBackups && backup != null && backup.isFile) {
                    backup.copyTo(target, overwrite = true)
                    restored++
                } else {
                    if (present) removed++
                    target.parentFile?.let { ModMaterializer.deleteEmptyDirs(it, File(owned.rootPath)) }
                }
            }
        return ModOwnershipCleanupResult(removed, restored, preserved)
    }
}
