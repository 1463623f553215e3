package app.jalmetra.theme

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import timber.log.Timber

object ThemeManager {

	@Volatile
	private var classMapFetched = false

	@Volatile
	private var classMapTried = false

	internal val mutex = Mutex()
	internal val _shareDisplayName = MutableStateFlow("")
	internal val entries = ArrayList<Entry>()
	internal val manifests = HashMap<String, DeckyThemeManifest>()

	// Loads a saved row: custom rows carry their own data, other rows load the manifest from
	// their theme folder. False skips the row: an untouched default "builtin-custom" row, a
	// missing folder, or a manifest that fails to load.
	private fun tryLoad(saved: LinkedHashMap<String, Entry>, byId: Map<String, File>, id: String): Boolean {
		val entry = saved[id]
		if (entry != null && entry.custom) {
			// A default row that is disabled and has nothing set is dropped rather than restored.
			return !(id == "builtin-custom" && !entry.enabled && entry.communityId == null
				&& entry.choices.isEmpty() && entry.colors.isEmpty()
				&& entry.images.isEmpty() && entry.fonts.isEmpty())
		}
		val dir = byId[id] ?: return false
		return try {
			manifests[id] = ThemeLoader.loadManifest(dir)
			true
		} catch (e: Exception) {
			Timber.w(e, "ThemeManager: skipping theme folder $id")
			false
		}
	}

	private fun strMap(e: JsonElement): Map<String, String> {
		val m = LinkedHashMap<String, String>()
		val o = e as? JsonObject ?: return m
		for ((k, v) in o) {
			val p = v as? JsonPrimitive ?: continue
			// JSON nulls, nested objects and arrays are skipped, so only scalar values survive.
			p.contentOrNull?.let { m[k] = it }
		}
		return m
	}

	private fun toJsonObject(m: Map<String, String>): JsonObject =
		JsonObject(m.mapValues { JsonPrimitive(it.value) })

	// Persists the theme order and each theme's state to state.json, written through a temp
	// file and renamed, with a direct write as the fallback.
	internal fun saveLocked() {
		val state = linkedMapOf<String, JsonElement>(
			"order" to JsonArray(entries.map { JsonPrimitive(it.id) }),
			"themes" to JsonObject(entries.associate {
				it.id to JsonObject(buildMap<String, JsonElement> {
					put("enabled", JsonPrimitive(it.enabled))
					put("choices", toJsonObject(it.choices))
					put("colors", toJsonObject(it.colors))
					put("images", toJsonObject(it.images))
					// Fonts are left out when empty, while choices, colors and images are always
					// written, even as empty objects.
					if (it.fonts.isNotEmpty()) put("fonts", toJsonObject(it.fonts))
					it.storeId?.let { v -> put("storeId", JsonPrimitive(v)) }
					it.storeVersion?.let { v -> put("storeVersion", JsonPrimitive(v)) }
					it.communityId?.let { v -> put("communityId", JsonPrimitive(v)) }
					it.communityVersion?.let { v -> put("communityVersion", JsonPrimitive(v)) }
					// Flags are written only when true, so a false flag leaves no key.
					if (it.communityInstalled) put("communityInstalled", JsonPrimitive(true))
					if (it.communityMine) put("communityMine", JsonPrimitive(true))
					if (it.custom) put("custom", JsonPrimitive(true))
					it.name?.let { v -> put("name", JsonPrimitive(v)) }
				})
			}),
		)
		ShareDisplayName.write(state, _shareDisplayName.value)
		val json = JsonObject(state)
		getRoot().mkdirs()
		val tmp = File(getRoot(), "state.json.tmp")
		tmp.writeText(json.toString())
		if (!tmp.renameTo(File(getRoot(), "state.json"))) {
			File(getRoot(), "state.json").writeText(json.toString())
			tmp.delete()
		}
	}

	/**
	 * Fetches the Steam class map when the theme's CSS is not all written against native class
	 * names and names classes the known map cannot resolve, and caches it in `.classmap4.json`.
	 * Returns the fetched map, or null when no fetch was made or it failed.
	 */
	internal suspend fun fetchClassMapIfNeeded(dir: File, manifest: DeckyThemeManifest, onlyWithoutTable: Boolean): SteamClassMap? {
		// Set only after a non-empty map was written, so later calls skip the fetch entirely.
		if (classMapFetched) return null
		val mapFile = File(getRoot(), ".classmap4.json")
		// These callers stop once any fetch was attempted or a cached map file already exists.
		if (onlyWithoutTable && (classMapTried || mapFile.isFile)) return null

		// The mutex is held only to read the known map and is released before the network fetch.
		val known = mutex.withLock { classMapLocked() }
		val sheets = try {
			cssFilesOf(dir) + ThemeLoader.sheets(ThemeUnit(dir, manifest, ThemeValues()), ThemeAssets(getRoot())).map { it.sheet }
		} catch (e: Exception) {
			Timber.w(e, "ThemeManager: CSS of ${dir.name} unreadable")
			return null
		}
		// Nothing to fetch when every sheet already uses native class names, or when the known
		// map resolves every class the sheets name.
		val native = sheets.all { CommunityThemePackage.isNative(it) }
		if (native || !ThemeTranslator.namesUnknownClasses(sheets, known)) return null
		// Set before the network call, so even a failed fetch stops later onlyWithoutTable calls
		// from trying again.
		classMapTried = true
		return try {
			val fresh = ThemeStoreClient.fetchClassMap()
			// An empty map is neither cached nor marked fetched, so a later call without
			// onlyWithoutTable may fetch again.
			if (fresh.names.isEmpty()) return null
			getRoot().mkdirs()
			// Written through a temp file and renamed, with a direct write as the fallback.
			val tmp = File(getRoot(), ".classmap4.json.tmp")
			tmp.writeText(fresh.toJson()); if (!tmp.renameTo(mapFile)) { mapFile.writeText(fresh.toJson()); tmp.delete() }
			classMapFetched = true
			fresh
		} catch (e: CancellationException) {
			// Rethrown so cancelling the coroutine is not swallowed by the catch below, which
			// would log it and return null.
			throw e
		} catch (e: Exception) {
			Timber.w(e, "ThemeManager: class map fetch failed")
			null
		}
	}

	/**
	 * updateAvailable is never written by saveLocked, so it is not kept in state.json.
	 */
	class Entry(
		val id: String,
		var enabled: Boolean,
		val choices: MutableMap<String, String> = mutableMapOf(),
		val colors: MutableMap<String, String> = mutableMapOf(),
		val images: MutableMap<String, String> = mutableMapOf(),
		val fonts: MutableMap<String, String> = mutableMapOf(),
		var storeId: String? = null,
		var storeVersion: String? = null,
		var updateAvailable: String? = null,
		var communityId: String? = null,
		var communityVersion: Int? = null,
		var communityInstalled: Boolean = false,
		var communityMine: Boolean = false,
		val custom: Boolean = false,
		var name: String? = null,
	)

	class ShareInfo(val spec: ThemeSpec, val shared: ThemeSpec, val blocker: ShareBlocker?)

}
