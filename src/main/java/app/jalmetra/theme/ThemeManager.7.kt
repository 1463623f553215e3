package app.jalmetra.theme

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import timber.log.Timber

object ThemeManager {

    internal var classMap: SteamClassMap? = null
    internal lateinit var entries: ArrayList<Entry>
    internal lateinit var manifests: HashMap<String, DeckyThemeManifest>
    internal lateinit var _themes: MutableStateFlow<List<InstalledTheme>>
    internal lateinit var _shareDisplayName: MutableStateFlow<String?>

    /** Copies update and community state from entries onto the listed themes. */
    internal fun relistLocked() {
        _themes.value = _themes.value.map {
            val e = entries.firstOrNull { e -> e.id == it.id }
            if (e == null) it else it.copy(
                updateAvailable = e.updateAvailable,
                communityId = e.communityId,
                communityInstalled = e.communityInstalled,
            )
        }
    }

    private var savedActive: ActiveThemeCache.Saved? = null

    private fun saveActiveLocked(saved: ActiveThemeCache.Saved) {
        // The last written value is remembered, so saving the same state again does not touch the
        // disk.
        if (saved == savedActive) return
        val file = File(getRoot(), ".active.json")
        try {
            ActiveThemeCache.write(file, saved, getActiveKey())
            savedActive = saved
        } catch (e: Exception) {
            Timber.w(e, "ThemeManager: active theme not saved")
            // A failed write removes the partial file and clears the remembered value, so the next
            // save of any state tries again.
            file.delete()
            savedActive = null
        }
    }

    /** Loaded once from the on-disk cache; falls back to an empty map. */
    private fun classMapLocked(): SteamClassMap =
        classMap ?: run {
            val file = File(getRoot(), ".classmap4.json")
            val map = try {
                // A missing file gives null, which falls back to EMPTY. The result is cached
                // either way, so the file is read at most once while classMap stays set.
                file.takeIf { it.isFile }?.let { SteamClassMap.fromJson(it.readText()) }
            } catch (e: Exception) {
                Timber.w(e, "ThemeManager: class map cache unreadable")
                null
            } ?: SteamClassMap.EMPTY
            classMap = map
            map
        }

    private fun optionsOf(
        m: DeckyThemeManifest,
        values: ThemeValues,
        dir: File,
        assets: ThemeAssets,
        sections: Boolean,
    ): List<ThemeOption> {
        val out = ArrayList<ThemeOption>()
        var section: String? = null
        for (p in m.patches) {
            if (sections) {
                // a section header is emitted only when the section changes
                BuiltInTheme.sectionOf(p.name)?.takeIf { it != section }?.let {
                    section = it
                    out.add(ThemeOption.Section("section:$it", it))
                }
            }
            val current = p.valueOf(values)
            // Patches of type "none" get no Choice row, but their components are still listed
            // below.
            if (p.type != "none") {
                val kind = when (p.type) {
                    "checkbox" -> ThemeOption.Choice.Kind.CHECKBOX
                    "slider" -> ThemeOption.Choice.Kind.SLIDER
                    else -> ThemeOption.Choice.Kind.DROPDOWN
                }
                out.add(ThemeOption.Choice(p.name, p.name, kind, p.optionNames, current))
            }
            for (c in p.components) {
                // A component is shown only while its patch's current value equals the component's
                // "on" value.
                val visible = current == c.on
                when (c.type) {
                    "color-picker" -> {
                        // An unparsable color becomes -1, all bits set as an ARGB int, which is
                        // opaque white.
                        val argb = CssValues.parseColor(m.componentValue(c, values))?.toArgb() ?: -1
                        out.add(ThemeOption.Color(c.key, c.name, argb, visible))
                    }
                    "font-picker" -> out.add(ThemeOption.Font(c.key, c.name, values.fonts[c.key], visible))
                    else -> {
                        // A saved image takes precedence. Otherwise the component default is
                        // resolved under /themes_custom/.
                        val path = values.images[c.key] ?: assets.resolve("/themes_custom/" + c.default, dir, "")
                        out.add(ThemeOption.Image(c.key, c.name, path, visible))
                    }
                }
            }
        }
        return out
    }

    /** Reads state.json directly; an unreadable state counts as enabled. */
    private fun anyThemeEnabled(skipBuiltIn: Boolean = false): Boolean =
        try {
            val state = File(getRoot(), "state.json").takeIf { it.isFile }
                ?.let { Json.parseToJsonElement(it.readText()) } as? JsonObject
            (state?.get("themes") as? JsonObject)?.entries?.any { (id, t) ->
                val o = t as? JsonObject
                // "builtin-custom" counts as custom even without the flag. With skipBuiltIn set,
                // custom themes never count as enabled.
                val custom = id == "builtin-custom" || (o?.get("custom") as? JsonPrimitive)?.booleanOrNull == true
                (!skipBuiltIn || !custom) && (o?.get("enabled") as? JsonPrimitive)?.booleanOrNull == true
            } ?: false
        } catch (e: Exception) {
            Timber.w(e, "ThemeManager: state unreadable")
            true
        }

    private lateinit var OLD_CLASS_MAP_FILES: List<String>

    private fun loadLocked() {
        val root = getRoot()
        root.mkdirs()
        File(root, ".tmp").deleteRecursively()
        for (old in OLD_CLASS_MAP_FILES) File(root, old).delete()
        val active = LinkedHashMap<String, Entry>()
        var normalizedCustomName = false
        try {
            val state = File(root, "state.json")
            if (state.isFile) {
                val json = Json.parseToJsonElement(state.readText()) as? JsonObject
                _shareDisplayName.value = ShareDisplayName.read(json)
                val themes = json?.get("themes") as? JsonObject
                val order = (json?.get("order") as? JsonArray)
                    ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()
                for (id in order) {
                    // An id listed in "order" but missing from "themes" still gets an entry:
                    // disabled, with empty maps.
                    val t = (themes?.get(id) as? JsonObject) ?: JsonObject(emptyMap())
                    active[id] = Entry(
                        id,
                        (t["enabled"] as? JsonPrimitive)?.booleanOrNull ?: false,
                        strMap(t["choices"]),
                        strMap(t["colors"]),
                        strMap(t["images"]),
                        strMap(t["fonts"]),
                        (t["storeId"] as? JsonPrimitive)?.contentOrNull,
                        (t["storeVersion"] as? JsonPrimitive)?.contentOrNull,
                        communityId = (t["communityId"] as? JsonPrimitive)?.contentOrNull,
                        communityVersion = (t["communityVersion"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull(),
                        communityInstalled = (t["communityInstalled"] as? JsonPrimitive)?.booleanOrNull ?: false,
                        communityMine = (t["communityMine"] as? JsonPrimitive)?.booleanOrNull ?: false,
                        custom = if (id == "builtin-custom") true else (t["custom"] as? JsonPrimitive)?.booleanOrNull ?: false,
                        name = (t["name"] as? JsonPrimitive)?.contentOrNull?.let(::customName),
                    )
                }
            }
            // If this migration reports a change, state is written again at the end of loading.
            active["builtin-custom"]?.let { e ->
                if (BuiltInTheme.migrateSaved(e.id, e.choices, e.colors, e.images, e.fonts)) normalizedCustomName = true
            }
        } catch (e: Exception) {
            Timber.w(e, "ThemeManager: state unreadable")
        }

        entries.clear()
        manifests.clear()
        // Folders starting with "." are skipped, for example .tmp and the cache files. Sorting by
        // name fixes the order of unsaved themes.
        val dirs = getRoot().listFiles()
            ?.filter { it.isDirectory && !it.name.startsWith(".") }
            ?.sortedBy { it.name }
            ?: emptyList()
        val dirById = dirs.associateBy { it.name }
        fun tryLoad(id: String): Boolean {
            val dir = dirById[id] ?: return false
            return try {
                val m = DeckyThemeManifest.parseFrom(dir)
                manifests[id] = m
                BuiltInTheme.migrateOptions(id, active[id]?.choices, active[id]?.colors, active[id]?.images)
                if (id == "builtin-custom") BuiltInTheme.ensureCommon(m)
                true
            } catch (e: Exception) {
                Timber.w(e, "ThemeManager: skipping $id")
                false
            }
        }
        // saved themes first, in their saved order, then any other theme folders
        for ((id, e) in active) if (tryLoad(id)) entries.add(e)
        for (d in dirs) {
            if (d.name !in active && tryLoad(d.name))
                // Folders not in the saved state are added disabled.
                entries.add(Entry(d.name, false))
        }
        if (normalizedCustomName) {
            try {
                saveLocked()
            } catch (e: Exception) {
                Timber.w(e, "ThemeManager: renamed Custom theme options not saved")
            }
        }
    }

}
