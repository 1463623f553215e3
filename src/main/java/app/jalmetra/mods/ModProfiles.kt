package app.jalmetra.mods

import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModPlacementRecipe
import app.jalmetra.data.ModProfile
import app.jalmetra.data.ModProfileInstallState
import app.jalmetra.db.dao.ModDao
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** A game's mod profiles: each names the mods that are on and their priorities; one is active. */
object ModProfileManager {
    const val DEFAULT_PROFILE_NAME = "Default"

    /** One at a time: two callers at once would each make a "Default" profile, and the second, refused by the first's name, would be lost. */
    private val ensureLock = Mutex()

    /** The game's active profile, made (a "Default" one) or picked (the oldest) when there is none. */
    suspend fun ensureActiveProfile(dao: ModDao, appId: String): ModProfile = ensureLock.withLock {
        val profiles = dao.getProfilesForApp(appId)
        profiles.firstOrNull { it.active }?.let { return@withLock it }
        val profile = profiles.firstOrNull()?.copy(active = true) ?: System.currentTimeMillis().let { now ->
            ModProfile(UUID.randomUUID().toString(), appId, DEFAULT_PROFILE_NAME, true, now, now)
        }
        dao.upsertProfile(profile)
        dao.setActiveProfile(appId, profile.profileId)
        profile
    }

    /**
     * The profile's state for each of [installs]; an install the profile hasn't seen yet joins it
     * on or off as the install is, after the others.
     */
    suspend fun ensureStatesForInstalls(dao: ModDao, profile: ModProfile, installs: List<ModInstall>): List<ModProfileInstallState> {
        val existing = dao.getProfileInstallStates(profile.appId, profile.profileId).associateBy { it.installId }
        var next = (existing.values.maxOfOrNull { it.priority } ?: -1) + 1
        val added = installs.filter { it.installId !in existing }.map {
            ModProfileInstallState(profile.profileId, it.installId, profile.appId, it.enabled, next++, System.currentTimeMillis())
        }
        if (added.isNotEmpty()) dao.insertStatesOfHeldInstalls(added)
        val all = existing + added.associateBy { it.installId }
        return installs.mapNotNull { all[it.installId] }.sortedBy { it.priority }
    }
}

/**
 * Whether a profile's order can be laid over what is deployed by adding and removing mods, or the
 * deployed mods must all come off and go back in priority order (where mods share files and their
 * order changes, or one of them goes), and whether doing so loses nothing: the files on top hold
 * what their mod wrote.
 */
data class ModOverlayTransition(
    val requiresRebuild: Boolean,
    val safeToRebuild: Boolean,
    val currentVerification: ModDeploymentVerification,
)

object ModProfileOverlayPlanner {
    fun transition(ownershipFiles: List<ModOwnershipManifest>, desiredPriorities: Map<String, Int>): ModOverlayTransition {
        val active = ownershipFiles.filter { it.state == ModOwnershipState.ACTIVE }
        val owners = active.flatMap { manifest ->
            manifest.files.filter { it.active }.map { ModOverlayContribution(manifest.installId, manifest.priority, it) }
        }.groupBy { it.file.normalizedTargetKey }
        val shared = owners.values.filter { contributions -> contributions.map { it.installId }.distinct().size > 1 }
        val requiresRebuild = shared.any { contributions ->
            val ids = contributions.map { it.installId }.distinct()
            ids.any { it !in desiredPriorities } ||
                contributions.sortedBy { it.priority }.map { it.installId }.distinct() !=
                ids.sortedBy { desiredPriorities.getValue(it) }
        }
        // Only each file's top owner (the highest priority) is expected to hold its bytes.
        val top = owners.values.map { contributions -> contributions.maxBy { it.priority } }
        val verification = ModDeploymentVerification(top.mapNotNull { ModDeploymentVerifier.checkOwned(it.installId, it.file) })
        return ModOverlayTransition(requiresRebuild, verification.successful, verification)
    }
}

/** One deployment at a time per game: a profile's whole apply holds the game's lock. */
object ModDeploymentCoordinator {
    private val locks = ConcurrentHashMap<String, Mutex>()

    suspend fun <T> withGameLock(appId: String, block: suspend () -> T): T = locks.getOrPut(appId) { Mutex() }.withLock { block() }
}

/** A Bethesda game's plugins and their assets belong in its data folder, whatever the recipe aimed at. */
object BethesdaPlacementRecipeExpander {
    /**
     * For a Bethesda game, a recipe that places a folder holding plugins straight into the game's
     * root is aimed at its data folder instead; other recipes, and other games', stay.
     */
    fun expand(gameName: String, install: ModInstall, recipes: List<ModPlacementRecipe>): List<ModPlacementRecipe> {
        val game = BethesdaPluginManager.detectGame(gameName) ?: return recipes
        return recipes.map { recipe ->
            val source = File(install.extractedPath, recipe.sourceSubpath)
            val holdsPlugins = source.isDirectory && source.listFiles().orEmpty()
                .any { it.isFile && it.extension.lowercase() in BethesdaPluginManager.pluginExtensions }
            if (recipe.targetRoot == ModMaterializer.GAME_DIR && recipe.targetRelativePath.isBlank() && holdsPlugins &&
                !recipe.includeSourceDirectory && recipe.stripPrefixSegments == 0
            ) {
                recipe.copy(targetRelativePath = game.dataDirName)
            } else {
                recipe
            }
        }
    }
}
