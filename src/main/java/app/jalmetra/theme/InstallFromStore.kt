package app.jalmetra.theme

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.withLock

import timber.log.Timber

/**
 * Installs [theme] from the store, then each of its store dependencies that is not already
 * present locally. Only the dependencies listed for [theme] itself are installed; their own
 * dependencies are not followed.
 *
 * A dependency that fails to install is logged and skipped; a failure of [theme] itself
 * propagates. Returns the installed theme as currently listed, or the install result if it
 * is not listed.
 */
internal suspend fun installFromStore(theme: StoreTheme): InstalledTheme {
	// A store lookup failure here is not fatal: the theme installs from the passed-in listing
	// record, with no dependencies.
	val details: Pair<StoreTheme, List<StoreTheme>>? = try {
		ThemeStoreClient.details(theme.id)
	} catch (e: IOException) {
		Timber.w(e, "ThemeManager: store record of ${theme.id} unavailable")
		null
	}
	val record = details?.first ?: theme
	val parent = downloadAndInstall(record, markActive = true)

	for (dep in details?.second ?: emptyList()) {
		// The lock covers only the lookup and is released before the download.
		val locallyPresent = mutex.withLock { findByName(dep.name) != null }
		if (locallyPresent) continue
		try {
			// An IOException here lands in the catch below, so the dependency is skipped rather
			// than installed from its listing record.
			val depRecord = ThemeStoreClient.details(dep.id)?.first ?: dep
			downloadAndInstall(depRecord, markActive = false)
		} catch (e: CancellationException) {
			throw e
		} catch (e: Exception) {
			Timber.w(e, "ThemeManager: dependency ${dep.name} failed to install")
		}
	}
	// Prefer the listed entry, which may have changed since the parent install returned.
	return _themes.value.firstOrNull { it.id == parent.id } ?: parent
}
