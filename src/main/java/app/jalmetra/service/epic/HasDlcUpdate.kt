package app.jalmetra.service.epic

/**
 * Returns true if any installed DLC of [gameId] has a non-empty version that differs
 * from the version recorded in the install state.
 */
internal suspend fun hasDlcUpdate(installPath: String, gameId: Int): Boolean {
    val storedVersions = EpicInstallState.read(installPath)?.dlcVersions ?: emptyMap()
    if (storedVersions.isEmpty()) return false // no recorded DLC versions
    val dlcs = EpicService.getInstance()?.epicManager?.getDLCForTitle(gameId) ?: return false

    return dlcs.any { dlc ->
        val stored = storedVersions[dlc.appName] // recorded version
        // A DLC with no stored version never counts, e.g. stored 1.0 against 1.1 does.
        dlc.isInstalled && dlc.version.isNotEmpty() && stored != null && stored != dlc.version
    }
}
