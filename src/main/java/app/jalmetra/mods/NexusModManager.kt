package app.jalmetra.mods

import android.content.Context
import android.net.Uri
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModInstallStatus
import app.jalmetra.data.ModPlacementRecipe
import app.jalmetra.db.dao.ModDao
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The mod manager: Nexus and local mods, their installs and deployments. */
object NexusModManager {
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface ModDaoEntryPoint {
        fun modDao(): ModDao
    }

    /** One deploy, disable or removal at a time per install (a profile's apply holds the game's lock: ModDeploymentCoordinator). */
    private val installLocks = ConcurrentHashMap<String, Mutex>()
    private val lastPlacements = ConcurrentHashMap<String, List<ModPlacementRecipe>>()

    /** The mods' DAO from the app's graph. */
    fun dao(context: Context): ModDao =
        EntryPointAccessors.fromApplication(context, ModDaoEntryPoint::class.java).modDao()

    /** A game's mod files: archives, extracted mods, ownership records and deploy journals. */
    fun cacheRoot(context: Context, appId: String): File =
        File(context.filesDir, "mods/${LocalModImporter.safeFileName(appId)}")

    /** Where the game files that mods wrote over are kept. */
    fun backupRoot(context: Context, appId: String): File = File(cacheRoot(context, appId), "backups")

    /** Statuses of an import that can go on from what it left (its archive, its .part file, its staged folder). */
    val resumableImportStatuses = setOf(ModInstallStatus.IMPORTING.name, ModInstallStatus.PAUSED.name)

    /** Deletes [file]; the bytes freed, 0 when there was none. */
    fun deleteFileBytes(file: File?): Long {
        val size = file?.takeIf(File::isFile)?.length() ?: return 0L
        return if (file.delete()) size else 0L
    }

    fun deleteDirectoryBytes(dir: File): Long {
        val size = directorySize(dir)
        return if (dir.deleteRecursively()) size else 0L
    }

    fun directorySize(dir: File): Long = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    /** Removes the empty folders under [root], deepest first. */
    fun deleteEmptyDirectories(root: File) {
        root.walkBottomUp().filter { it != root && it.isDirectory && it.list()?.isEmpty() == true }.forEach { it.delete() }
    }

    fun partialFileFor(archive: File): File = File(archive.parentFile, "${archive.name}.part")

    /** The install whose import a staged ("<id>.tmp") or replaced ("<id>.previous") extracted folder belongs to. */
    fun transientExtractedImportId(file: File): String? =
        listOf(".tmp", ".previous").firstNotNullOfOrNull { suffix -> file.name.takeIf { it.endsWith(suffix) }?.removeSuffix(suffix) }

    /** Installs whose staged folders an import may still go on from. */
    fun protectedExtractedImportIds(context: Context, installs: List<ModInstall>): Set<String> =
        installs.filter { it.status in resumableImportStatuses }.map { it.installId }.toSet()

    /** A backup path kept inside [backupRoot], or null for one that points elsewhere. */
    fun safeBackupPathOrNull(backupRoot: File, rawPath: String): String? {
        if (rawPath.isBlank()) return null
        val file = File(rawPath).canonicalFile
        return file.path.takeIf { file.toPath().startsWith(backupRoot.canonicalFile.toPath()) && file != backupRoot.canonicalFile }
    }

    fun safeBackupPaths(backupRoot: File, rawPaths: List<String>): List<String> =
        rawPaths.mapNotNull { safeBackupPathOrNull(backupRoot, it) }.distinct()

    /** Room for an import that unpacks: the archive's copy and what it unpacks to. */
    fun estimateImportScratchBytes(sourceBytes: Long): Long =
        if (sourceBytes > 0L) sourceBytes * 4 else 536_870_912L

    fun saveLastPlacementForApp(appId: String, recipes: List<ModPlacementRecipe>) {
        lastPlacements[appId] = recipes
    }

    /** The recipes of the game's last deploy made from the dialog (this run of the app); none before one. */
    fun lastPlacementForApp(appId: String): List<ModPlacementRecipe> = lastPlacements[appId].orEmpty()

    /**
     * The install to go back to when an import under its id fails: a finished one as it is, an
     * interrupted one with the status it had before, or null when there is none.
     */
    suspend fun restorePreviousLocalInstall(context: Context, previousInstall: ModInstall?, message: String): ModInstall? {
        previousInstall ?: return null
        if (previousInstall.status != ModInstallStatus.IMPORTING.name) return previousInstall
        val status = NexusImportState.previousStatus(previousInstall)
        if (status == null || !File(previousInstall.extractedPath).isDirectory) {
            dao(context).upsertInstall(
                NexusImportState.terminalInstall(previousInstall, "", ModInstallStatus.ERROR, message, null),
            )
            return null
        }
        return previousInstall.copy(status = status.name)
    }

    /** Imports a picked archive, files or folder as the install [LocalModImportRequest.installId]. */
    suspend fun importLocalMod(
        context: Context,
        request: LocalModImportRequest,
        sourceUris: List<Uri>,
        onDetailedProgress: (ModImportProgress) -> Unit,
    ): ModInstall = importModCoroutine(context, request, sourceUris, onDetailedProgress)

    internal suspend fun applyInstallLocked(
        context: Context,
        install: ModInstall,
        recipes: List<ModPlacementRecipe>,
        gameRootDir: File,
        winePrefix: String?,
        allowOverwrite: Boolean,
        saveLastPlacement: Boolean,
        preserveStatusOnError: Boolean,
        profileId: String,
        priority: Int,
        reviewedPlan: ModInstallPlan?,
        checkpointHook: ((ModDeploymentCheckpoint) -> Unit)?,
    ): ModPlacementResult = lockFor(install.installId).withLock {
        applyInstallLockedSteps(
            context, install, reviewedPlan, recipes, gameRootDir, winePrefix.orEmpty(), checkpointHook ?: {},
            allowOverwrite, profileId, priority, saveLastPlacement, preserveStatusOnError,
        )
    }

    suspend fun disableInstallLocked(
        context: Context,
        install: ModInstall,
        restoreBackups: Boolean,
        gameRootDir: File,
        winePrefix: String?,
    ): List<String> = lockFor(install.installId).withLock {
        app.jalmetra.mods.disableInstallLocked(context, install, restoreBackups)
    }

    suspend fun disableInstall(context: Context, install: ModInstall, restoreBackups: Boolean, gameRootDir: File, winePrefix: String?) =
        app.jalmetra.mods.disableInstall(context, install, restoreBackups, gameRootDir, winePrefix)

    suspend fun deleteInstall(context: Context, install: ModInstall, restoreBackups: Boolean, gameRootDir: File, winePrefix: String?) =
        app.jalmetra.mods.deleteInstall(context, install, restoreBackups, gameRootDir, winePrefix)

    /** Whether an interrupted local import left its source copied whole, so it can go on without picking it again. */
    fun hasCompletePendingLocalContent(context: Context, install: ModInstall): Boolean =
        when (LocalModSourceType.fromInstallSource(install.source)) {
            LocalModSourceType.ARCHIVE -> install.archivePath.isNotBlank() &&
                NexusImportState.hasCompletedDownload(install, partialFileFor(File(install.archivePath)).length())
            LocalModSourceType.FILES, LocalModSourceType.FOLDER -> File("${install.extractedPath}.tmp").let { staged ->
                staged.isDirectory && NexusImportState.hasCompletedDownload(install, directorySize(staged))
            }
            null -> false
        }

    /** Whether a deployed install's planned files are missing from the game. */
    fun hasMissingAppliedTargets(
        install: ModInstall,
        recipes: List<ModPlacementRecipe>,
        gameRootDir: File,
        winePrefix: String,
        reviewedPlan: ModInstallPlan?,
    ): Boolean = ModDeploymentVerifier.verify(ModMaterializer.materializationPlan(install, recipes, gameRootDir, winePrefix, false, reviewedPlan))
        .issues.any { it.type == ModVerificationIssueType.MISSING }

    /** Puts back a deployed install's missing files, by its reviewed plan or else its recipes. */
    suspend fun repairMissingAppliedTargets(
        install: ModInstall,
        recipes: List<ModPlacementRecipe>,
        gameRootDir: File,
        winePrefix: String,
        reviewedPlan: ModInstallPlan?,
    ): ModPlacementResult = app.jalmetra.mods.repairMissingAppliedTargets(
        install, recipes, gameRootDir, winePrefix,
        reviewedPlan ?: ModMaterializer.materializationPlan(install, recipes, gameRootDir, winePrefix, false).reviewedPlan,
    )

    private fun lockFor(installId: String) = installLocks.getOrPut(installId) { Mutex() }
}
