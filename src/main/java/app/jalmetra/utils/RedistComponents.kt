/*
 * For non-Steam games, applyForLaunch gets a plan from planFor and writes it into the container in
 * three parts: an OpenAL DLL override, the merged wincomponents string and the installer list
 * extra. planFor takes the plan from the store's metadata or the custom-game resolver, and uses
 * Unreal-layout installers when that plan lists none. A single saveData call at the end persists
 * the container, and only when at least one part actually changed.
 */
package app.jalmetra.utils

import app.jalmetra.data.GameSource
import app.jalmetra.service.epic.EpicInstallState
import app.jalmetra.service.gog.GOGManifestUtils
import com.winlator.container.Container
import com.winlator.core.envvars.EnvVars
import java.io.File
import timber.log.Timber

// Merges the redistributable plan of a game into its container before launch:
// wincomponents, the OpenAL DLL override and the installers to run. Steam games
// are handled by SteamRedistDepots.
object RedistComponents {
    /**
     * The installer list is stored under this extra key and compared with the stored value so that
     * repeated launches do not save again.
     */
    const val INSTALLERS_EXTRA = "redist_installers"
    /**
     * Is never merged into wincomponents: it becomes a WINEDLLOVERRIDES entry and is subtracted
     * from the component set before merging.
     */
    const val OPENAL = "openal"

    /**
     * Strips `component=0` entries that target a redist component from a
     * container wincomponents string.
     */
    fun withoutExternalRedistOff(wincomponents: String): String =
        wincomponents.split(",")
            .filterNot { entry ->
                entry.substringBefore("=").trim() in Container.REDIST_WINCOMPONENTS &&
                    entry.substringAfter("=", "").trim() == "0"
            }
            .joinToString(",")

    /**
     * Every exception is caught and logged, so a failed merge never stops the caller's launch.
     */
    fun applyForLaunch(container: Container, appId: String) {
        val source = ContainerUtils.extractGameSourceFromContainerId(appId)
        if (source == GameSource.STEAM) {
            SteamRedistDepots.applyForLaunch(container, appId)
            return
        }
        try {
            // If the game directory is missing or is not a directory, the method returns with the
            // container left unchanged.
            val gameDir = PreInstallSteps.getGameDir(container)?.takeIf { it.isDirectory }
                ?: return
            // Returns here for any source other than GOG, Epic or a custom game.
            val plan = planFor(source, gameDir) ?: return
            if (plan.unmapped.isNotEmpty()) {
                Timber.i(
                    "Redist dependencies for $appId without a wincomponent: " +
                        plan.unmapped.joinToString(),
                )
            }
            var changed = false
            if (OPENAL in plan.components) {
                val envVars = EnvVars(container.getEnvVars())
                val prev = envVars.get("WINEDLLOVERRIDES")
                val merged = OpenALRedist.mergeDllOverride(prev)
                // A no-op merge, where prev already equals merged, leaves changed false and writes
                // no environment variables.
                if (merged != prev) {
                    envVars.put("WINEDLLOVERRIDES", merged)
                    container.setEnvVars(envVars.toString())
                    changed = true
                }
            }

            // Component families read from the installers are merged too; if
            // they can't be read, only a warning is logged.
            var installerFamilies: Set<String> = emptySet()
            // Installer failures are kept inside their own try block so that the component and
            // extra updates below still happen.
            try {
                installerFamilies = RedistInstallerExtractor.familiesOf(
                    RedistInstallerExtractor.expandInstallers(plan.installers),
                )
            } catch (e: Exception) {
                Timber.w(e, "Failed to read redist installer versions for $appId")
            }
            val prevComponents = container.winComponents.orEmpty()
            // Example: the plan has {openal, direct3d} and the installers yield {xaudio}, so
            // {direct3d, xaudio} is merged into the existing string.
            val merged =
                SteamRedistDepots.mergeComponents(
                    prevComponents,
                    (plan.components - OPENAL) + installerFamilies,
                )
            if (merged != prevComponents) {
                container.winComponents = merged
                changed = true
            }
            val installersValue = plan.installersExtra()
            if (container.getExtra(INSTALLERS_EXTRA) != installersValue) {
                container.putExtra(INSTALLERS_EXTRA, installersValue)
                changed = true
            }
            // Saving once at the end covers all three updates together.
            if (changed) {
                Timber.i(
                    "Redist metadata for $appId enables wincomponents: $merged, " +
                        "installers: ${plan.installers.size}",
                )
                container.saveData()
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to merge redist components for $appId")
        }
    }

    /**
     * Example: a GOG plan with components but no installers, plus Unreal redist installers on
     * disk, gives a copy with the same components and unmapped list and those installers.
     */
    fun planFor(source: GameSource, gameDir: File): RedistPlan? {
        val plan = when (source) {
            GameSource.GOG -> gogPlan(gameDir)
            GameSource.EPIC -> epicPlan(gameDir)
            GameSource.CUSTOM_GAME -> CustomGameRedist.resolve(gameDir)
            else -> return null
        }
        if (plan.installers.isNotEmpty()) {
            return plan
        }
        val unrealInstallers = RedistInstallerExtractor.unrealLayoutInstallers(gameDir)
        if (unrealInstallers.isEmpty()) {
            return plan
        }
        Timber.i("No store redist metadata, using Unreal redistributables: $unrealInstallers")
        return plan.copy(installers = unrealInstallers)
    }

    // Without manifest dependencies, the folder names under _CommonRedist are used.
    private fun gogPlan(gameDir: File): RedistPlan {
        // Only a null result from the manifest falls back to folder names; an empty list from the
        // manifest is used as it is.
        val deps = GOGManifestUtils.readDependencies(gameDir)
            ?: RedistPaths.child(gameDir, "_CommonRedist")?.listFiles()
                ?.filter { it.isDirectory }
                ?.map { it.name }
            ?: return RedistPlan.EMPTY
        return GogRedistDependencies.plan(gameDir, deps)
    }

    private fun epicPlan(gameDir: File): RedistPlan {
        // If the install state is unreadable, the plan is empty and there are no Unreal fallbacks.
        val state = EpicInstallState.read(gameDir.absolutePath) ?: return RedistPlan.EMPTY
        return EpicRedistPrereqs.plan(
            gameDir = gameDir,
            prereqIds = state.prereqIds,
            prereqName = state.prereqName,
            prereqPath = state.prereqPath,
        )
    }
}
