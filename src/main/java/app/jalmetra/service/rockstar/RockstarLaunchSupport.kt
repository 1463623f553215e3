package app.jalmetra.service.rockstar

import java.io.File

/** Rockstar launch support: tells a Rockstar title (one that ships Rockstar's launcher) by its install folder. */
object RockstarLaunchSupport {
    /** Lowercase names of the launcher files that Rockstar's games ship beside the game. */
    private val launcherFiles = setOf("playgtav.exe", "playrdr2.exe", "playgtaiv.exe", "launcherpatcher.exe", "socialclubhelper.exe")

    fun isRockstarTitle(installDir: File): Boolean =
        installDir.listFiles().orEmpty().any { it.isFile && it.name.lowercase() in launcherFiles }
}
