/*
 * Applies a profile's install order to a game's files, then rebuilds and checks its plugin list.
 * Execution first disables installs, then applies or repairs each planned install in order, and
 * only if no errors occurred and the game is recognised goes on to detect plugins. Plugin
 * detection merges the plan's ownership data with manifests freshly read from the cache. The
 * result then carries the plugins, master warnings and asset reports. The caller-supplied
 * overwrite flag is shared state: this work may set it, and the caller sees the change.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context

import app.jalmetra.data.LibraryItem
import app.jalmetra.mods.BethesdaPluginManager
import app.jalmetra.mods.ModOwnershipStore
import app.jalmetra.mods.NexusModManager
import app.jalmetra.mods.applyInstall
import app.jalmetra.mods.detectPlugins
import app.jalmetra.mods.diagnosePluginAssets
import app.jalmetra.mods.diagnosePluginMasters

import java.io.File

import kotlin.jvm.internal.Ref

internal class ProfileOrderApplyWork(
    private val plan: ProfileOrderPlan,
    private val effectiveAllowOverwrite: Ref.BooleanRef,
    private val gameRootDir: File,
    private val winePrefix: String,
    private val context: Context,
    private val libraryItem: LibraryItem,
    private val collectionPluginOrder: List<String>,
) {
    suspend fun execute(): ProfileOrderApplyResult {
        // Disable installs dropped by the profile; when rebuilding the managed overlay,
        // also tear down every configured install in reverse order and allow overwrites.
        var disabledSkipped = 0
        // Each disable call returns a list whose size is added to the skipped count, so the total
        // sums across all disabled installs.
        for (install in plan.disabledInstalls) {
            disabledSkipped += NexusModManager.disableInstall(
                context,
                install,
                restoreBackups = true,
                gameRootDir = gameRootDir,
                winePrefix = winePrefix,
            ).size
        }
        // Reversing the configured list tears down the last-applied install first. For example,
        // installs A, B, C are disabled as C, B, A.
        if (plan.rebuildManagedOverlay) {
            disabledSkipped += plan.configuredInstalls.asReversed().sumOf { install ->
                NexusModManager.disableInstall(
                    context,
                    install,
                    restoreBackups = true,
                    gameRootDir = gameRootDir,
                    winePrefix = winePrefix,
                ).size
            }
            // Writing through the shared reference makes every later apply in this run, and the
            // caller, use overwrite mode.
            effectiveAllowOverwrite.element = true
        }

        var errors = 0
        for (install in plan.installsToApply) {
            val recipes = plan.recipesByInstallId[install.installId].orEmpty()
            // Repair is chosen only when overwrites are off, the install is already APPLIED and
            // its targets are known to be missing. After a rebuild the flag is true, so this
            // branch is never taken then.
            val result = if (
                !effectiveAllowOverwrite.element &&
                install.status == "APPLIED" &&
                install.installId in plan.missingTargetInstallIds
            ) {
                NexusModManager.repairMissingAppliedTargets(
                    install,
                    recipes,
                    gameRootDir,
                    winePrefix,
                    plan.persistedReviewedInstalls[install.installId],
                )
            } else {
                // After the overlay has been torn down, the install is passed as DISABLED so its
                // recorded status matches the cleared files.
                val effectiveInstall = if (plan.rebuildManagedOverlay) {
                    install.copy(status = "DISABLED")
                } else {
                    install
                }
                // Installs without recorded state get priority 0.
                val priority = plan.stateByInstallId[install.installId]?.priority ?: 0
                NexusModManager.applyInstall(
                    context,
                    effectiveInstall,
                    recipes,
                    gameRootDir,
                    winePrefix,
                    effectiveAllowOverwrite.element,
                    saveLastPlacement = false,
                    preserveStatusOnError = false,
                    profileId = plan.profileId,
                    priority = priority,
                    reviewedPlan = plan.persistedReviewedInstalls[install.installId]
                )
            }
            errors += result.errors.size
            // Outside a rebuild, the first failing install stops the loop. During a rebuild every
            // install is still attempted and errors keep accumulating.
            if (result.errors.isNotEmpty() && !plan.rebuildManagedOverlay) break
        }

        val game = BethesdaPluginManager.detectGame(libraryItem.name)
        // Any apply error or an unrecognised game returns early with no plugin data. The skipped
        // count is still reported.
        if (errors != 0 || game == null) {
            return ProfileOrderApplyResult(
                errors = errors,
                game = null,
                plugins = emptyList(),
                masterWarnings = emptyList(),
                assetReports = emptyList(),
                disabledSkipped = disabledSkipped,
            )
        }
        // A null result from pluginFiles also ends the run without plugin data.
        val pluginFiles = BethesdaPluginManager.pluginFiles(winePrefix, game, libraryItem.gameSource)
            ?: return ProfileOrderApplyResult(
                errors = errors,
                game = null,
                plugins = emptyList(),
                masterWarnings = emptyList(),
                assetReports = emptyList(),
                disabledSkipped = disabledSkipped,
            )

        // Every configured install is marked APPLIED for detection, whether or not it was applied
        // in this run.
        val pluginInstalls = plan.configuredInstalls.map { install ->
            install.copy(status = "APPLIED")
        }
        // Entries put after putAll replace the plan's ownership for installs applied now. An
        // install with no cached manifest keeps the plan's entry.
        val ownership = buildMap {
            putAll(plan.ownershipByInstallId)
            for (install in plan.installsToApply) {
                val manifest = ModOwnershipStore.read(
                    NexusModManager.cacheRoot(context, libraryItem.appId),
                    install.installId
                )
                if (manifest != null) put(install.installId, manifest)
            }
        }

        // Detected plugins are reordered to follow the collection's plugin order before anything
        // is written.
        val plugins = applyCollectionPluginOrder(
            BethesdaPluginManager.detectPlugins(
                pluginsFile = pluginFiles.stateFile,
                installs = pluginInstalls,
                recipesByInstallId = plan.recipesByInstallId,
                ownershipByInstallId = ownership,
                gameRootDir = gameRootDir,
                winePrefix = winePrefix,
                defaultEnabled = true,
                prioritiesByInstallId = plan.stateByInstallId.mapValues { (_, state) -> state.priority },
            ),
            collectionPluginOrder
        )
        // The target plugins file is written before the masters check, which receives that same
        // file.
        BethesdaPluginManager.updateManagedPluginsTxt(
            pluginFiles.targetFile,
            plugins,
            game,
            gameRootDir,
            pluginFiles.stateFile
        )
        val masterWarnings = diagnosePluginMasters(
            pluginFiles.targetFile,
            plugins,
            gameRootDir,
            game,
        )
        val assetReports = BethesdaPluginManager.diagnosePluginAssets(plugins)
        return ProfileOrderApplyResult(
            errors = errors,
            game = game,
            plugins = plugins,
            masterWarnings = masterWarnings,
            assetReports = assetReports,
            disabledSkipped = disabledSkipped,
        )
    }
}
