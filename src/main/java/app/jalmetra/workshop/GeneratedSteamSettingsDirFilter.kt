/*
 * Adapts WorkshopManager.isGeneratedSteamSettingsDir into a File-to-Boolean predicate.
 */
package app.jalmetra.workshop

import java.io.File

private class GeneratedSteamSettingsDirFilter(
    private val receiver: WorkshopManager,
) : (File) -> Boolean {
    override fun invoke(dir: File): Boolean = receiver.isGeneratedSteamSettingsDir(dir)
}
