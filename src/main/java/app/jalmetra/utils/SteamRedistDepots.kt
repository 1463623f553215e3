package app.jalmetra.utils

import com.winlator.container.Container
import timber.log.Timber

/**
 * A Steam game's redistributables, which Steam's shared redist depots put in its folder: the
 * installers its install script runs and the Steamworks `_CommonRedist` layout, whose Visual C++
 * families are enabled in the container's wincomponents before launch.
 */
object SteamRedistDepots {
    /** [current] wincomponents (`name=value,…`) with each of [components] set to 1; untouched entries stay as they are. */
    fun mergeComponents(current: String, components: Set<String>): String {
        val entries = current.split(',').filter { it.isNotBlank() }.toMutableList()
        for (component in components.sorted()) {
            val at = entries.indexOfFirst { it.substringBefore('=').trim() == component }
            if (at < 0) entries += "$component=1" else if (entries[at].substringAfter('=', "").trim() != "1") entries[at] = "$component=1"
        }
        return entries.joinToString(",")
    }

    /** Enables the Visual C++ families of the game's installers; a failure is logged and the launch goes on. */
    fun applyForLaunch(container: Container, appId: String) {
        try {
            val gameDir = PreInstallSteps.getGameDir(container)?.takeIf { it.isDirectory } ?: return
            val installers = RedistInstallerExtractor.installersFor(container, gameDir)
            val current = container.winComponents.orEmpty()
            val merged = mergeComponents(current, RedistInstallerExtractor.familiesOf(installers))
            if (merged == current) return
            Timber.i("Steam redistributables of $appId enable wincomponents: $merged")
            container.winComponents = merged
            container.saveData()
        } catch (e: Exception) {
            Timber.e(e, "Failed to merge Steam redist components for $appId")
        }
    }
}
