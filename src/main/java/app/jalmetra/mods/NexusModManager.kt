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

    /** One deploy, disable or removal at a time per game, as they share its folders. */
    private val appLocks = ConcurrentHashMap<String, Mutex>()
    private val lastPlacements = ConcurrentHashMap<String, List<ModPlacementRecipe>>()

    /** The mods' DAO from the app's graph. */
    fun dao(context: Context): ModDao =
        EntryPointAccessors.fromApplication(context, ModDaoEntryPoint::class.java).modDao()

    /** A game's mod files: archives, extracted mods, ownership records and deploy journals. */
    fun cacheRoot(context: Context, appId: String): File =
        File(context.filesDir, "mods/${LocalModImporter.safeFileName(appId)}")

    /** Where the game files that mods wrote over are kept. */
    fun backupRoot(context: Context, appId: String): File = File(cacheRoot(context, appId), "backups")

    fun deleteFileBytes(file: File) {
        file.delete()
    }

    /** Room for an import that unpacks: the archive's copy and what it unpacks to. */
    fun estimateImportScratchBytes(sourceBytes: Long): Long =
        if (sourceBytes > 0L) sourceBytes * 4 else 536_870_912L

    fun saveLastPlacementForApp(appId: String, recipes: List<ModPlacementRecipe>) {
        lastPlacements[appId] = recipes
    }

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
    ): ModPlacementResult = lockFor(install.appId).withLock {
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
    ): List<String> = lockFor(install.appId).withLock {
        app.jalmetra.mods.disableInstallLocked(context, install, restoreBackups)
    }

    suspend fun disableInstall(context: Context, install: ModInstall, restoreBackups: Boolean, gameRootDir: File, winePrefix: String?) =
        app.jalmetra.mods.disableInstall(context, install, restoreBackups, gameRootDir, winePrefix)

    suspend fun deleteInstall(context: Context, install: ModInstall, restoreBackups: Boolean, gameRootDir: File, winePrefix: String?) =
        app.jalmetra.mods.deleteInstall(context, install, restoreBackups, gameRootDir, winePrefix)

    private fun lockFor(appId: String) = appLocks.getOrPut(appId) { Mutex() }
}
