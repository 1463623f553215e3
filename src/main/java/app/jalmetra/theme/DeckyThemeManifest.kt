package app.jalmetra.theme

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * A CSS theme's `theme.json` manifest.
 *
 * The manifest is **data-driven** (it ships its own `inject`/`patches`/`tabs` tables) — we
 * just implement the generic interpretation, so the same loader works for any such theme.
 * [injects] turns the manifest + the user's choices into the ordered list of CSS fragments to inject.
 */
data class DeckyThemeManifest(
    val name: String,
    val displayName: String?,
    val id: String,
    val author: String?,
    val version: String,
    val description: String?,
    val manifestVersion: Int,
    val target: String?,
    val flags: List<String>,
    /** Tab-mapping table from the manifest's `tabs`. */
    val tabMappings: Map<String, List<String>>,
    /** `inject` — unconditional `css file (or --var) -> [tabs]` rows. */
    val inject: List<Pair<String, List<String>>>,
    val patches: List<Patch>,
    val dependencies: Map<String, Map<String, String>>,
    /** True for a synthetic manifest wrapping a folder with no `theme.json`; its `theme.css` is
     *  injected everywhere as-is. */
    val cssOnly: Boolean = false,
) {
    val label: String get() = displayName ?: name

    data class Patch(
        val name: String,
        val default: String,
        /** "dropdown" | "checkbox" | "slider" | "none". */
        val type: String,
        /** Option's value name -> the `inject` rows for it (css file -> [tabs]). Order retained per the JSON. */
        val options: List<Pair<String, List<Pair<String, List<String>>>>>,
        val components: List<Component>,
    ) {
        val optionNames: List<String> get() = options.map { it.first }

        /** Resolve the user's choice to a valid option name (an unset/invalid choice falls back to the
         *  patch's default). */
        fun valueOf(values: ThemeValues): String {
            val v = values.choices[name]
            return if (v != null && optionNames.contains(v)) v else default
        }
    }

    data class Component(
        val patch: String,
        val name: String,
        /** "color-picker" | "image-picker" | "font-picker". */
        val type: String,
        val default: String,
        /** The patch-option value this component applies on. */
        val on: String,
        /** `--var` the picked value is exposed as (always `--`-prefixed). */
        val cssVariable: String,
        /** Tabs the component's CSS is injected into. */
        val tabs: List<String>,
    ) {
        val key: String get() = "$patch/$name"
    }

    /** The injects active for [values]: the unconditional `inject` rows, then each patch option's rows,
     *  then each color/image/font component's generated CSS (if set). A CSS-only theme injects its
     *  `theme.css` everywhere. */
    fun injects(values: ThemeValues): List<ThemeInject> {
        // CSS-only themes skip tab mapping entirely; ".*" is passed through as the match-all tab.
        if (cssOnly) return listOf(ThemeInject("theme.css", null, listOf(".*")))
        val out = mutableListOf<ThemeInject>()
        // Order is fixed: unconditional rows, then per patch its chosen option's rows, then that
        // patch's components, all in manifest order.
        for ((k, tabs) in inject) out += toInject(k, tabs)
        for (p in patches) {
            val v = p.valueOf(values)
            // valueOf only returns an option name, but a missing match just contributes no rows.
            p.options.firstOrNull { it.first == v }?.second?.let { rows ->
                for ((k, tabs) in rows) out += toInject(k, tabs)
            }
            for (comp in p.components) {
                // A component only contributes while its patch's resolved value equals its `on`
                // option.
                if (comp.on != v) continue
                val css = componentCss(comp, values) ?: continue
                out += ThemeInject(null, css, extendTabs(comp.tabs))
            }
        }
        return out
    }

    /** A `--var` key becomes inline `:root { … }` css (its first entry is the value), else a css path;
     *  the tabs go through [extendTabs]. */
    private fun toInject(key: String, tabs: List<String>): ThemeInject {
        // For a `--var` row the first list entry is the value and the rest are tabs, e.g.
        // "--accent" to ["red", "MainMenu"] gives ":root { --accent: red; }" on ["MainMenu.*"].
        // With only a value the tab list is empty and falls to the `default` mapping; with no
        // entries the value is "".
        return if (key.startsWith("--")) {
            val value = tabs.firstOrNull() ?: ""
            ThemeInject(null, ":root { $key: $value; }", extendTabs(tabs.drop(1)))
        } else ThemeInject(key, null, extendTabs(tabs))
    }

    /** Expand each of [tabs] through the manifest's tab mappings (recursively), or the always-available
     *  [DEFAULT_MAPPINGS] — which a manifest entry replaces, not merges with. Empty [tabs] use the
     *  `default` mapping. */
    fun extendTabs(tabs: List<String>, depth: Int = 0): List<String> {
        // Caps recursion so a cyclic manifest mapping such as a -> [a] expands to nothing instead
        // of overflowing the stack.
        if (depth > 20) return emptyList()
        // Only the manifest's own `default` entry is consulted here; without one, the fragment
        // gets no tabs at all.
        if (tabs.isEmpty()) return tabMappings["default"]?.let { extendTabs(it, depth + 1) } ?: emptyList()
        val out = mutableListOf<String>()
        for (t in tabs) {
            // A manifest entry shadows the built-in one of the same name.
            val mapped = tabMappings[t] ?: DEFAULT_MAPPINGS[t]
            // Names with no mapping are kept verbatim as tab patterns. Example: "All" expands to
            // both Big Picture names plus "QuickAccess.*" and "MainMenu.*".
            if (mapped != null) out += extendTabs(mapped, depth + 1) else out += t
        }
        return out
    }

    /** The effective value for a component (a color's picked value, else the manifest default). */
    fun componentValue(c: Component, values: ThemeValues): String {
        // Only color pickers read a stored value here; image and font picks are looked up in
        // componentCss, so for them this is always the manifest default.
        val stored = when (c.type) {
            COLOR_PICKER -> values.colors[c.key]
            else -> null
        }
        return stored ?: c.default
    }

    /** The CSS fragment a component contributes, or null if its value isn't usable (e.g. an unsafe
     *  image/font path with no picked file). */
    fun componentCss(c: Component, values: ThemeValues): String? {
        val v = componentValue(c, values)
        // A ';' in the name or value would end the declaration early, so the whole fragment is
        // dropped instead.
        if (c.cssVariable.contains(';') || v.contains(';')) return null // defence in depth
        val variable = c.cssVariable
        return when (c.type) {
            COLOR_PICKER -> {
                // --var, plus --var_r/_g/_b + --var_rgb when the value's rgb is known — so a theme's
                // `rgba(var(--var_rgb),0.5)` token works even for a hsla() color.
                val rgb = componentRgb(v)
                // Example for "#FF8000": "--a: #FF8000; --a_r: 255; --a_g: 128; --a_b: 0; --a_rgb:
                // 255, 128, 0;".
                if (rgb == null) ":root { $variable: $v; }"
                else {
                    val (r, g, b) = rgb
                    ":root { $variable: $v; ${variable}_r: $r; ${variable}_g: $g; ${variable}_b: $b; ${variable}_rgb: $r, $g, $b; }"
                }
            }
            IMAGE_PICKER, FONT_PICKER -> {
                // A picked file wins over the manifest default.
                val picked = if (c.type == IMAGE_PICKER) values.images[c.key] else values.fonts[c.key]
                // Quotes are percent-encoded so the path cannot close the quoted url("...")
                // string.
                if (picked != null) {
                    ":root { $variable: url(\"file://${picked.replace("\"", "%22")}\") }"
                } else if (isSafeRelative(v)) {
                    ":root { $variable: url(/themes_custom/${v.replace(" ", "%20").replace('\\', '/')}) }"
                } else null
            }
            else -> null
        }
    }

    companion object {
        /** The highest manifest version this loader accepts. */
        const val LOADER_VERSION = 9

        const val COLOR_PICKER = "color-picker"
        const val IMAGE_PICKER = "image-picker"
        const val FONT_PICKER = "font-picker"

        /** Big Picture tab names. */
        private val BIGPICTURE = setOf("~Valve Steam Gamepad/default~", "~Valve%20Steam%20Gamepad~")

        /** Whether [t] is a Big Picture, `MainMenu*`, `QuickAccess*` or match-all tab. */
        fun isRelevantTab(t: String): Boolean =
            t in BIGPICTURE || t.startsWith("MainMenu") || t.startsWith("QuickAccess") || t == ".*"

        /** Built-in tab mappings, expanded by the loader itself. A manifest tab mapping of the same name
         *  replaces the default, never merges. */
        val DEFAULT_MAPPINGS: Map<String, List<String>> = mapOf(
            "desktop" to listOf("Steam|SteamLibraryWindow"),
            "desktopchat" to listOf("!friendsui-container"),
            "desktoppopup" to listOf(
                "OverlayBrowser_Browser",
                "SP Overlay:.*",
                "notificationtoasts_.*",
                "SteamBrowser_Find",
                "OverlayTab\\d+_Find",
                "!ModalDialogPopup",
                "!FullModalOverlay",
            ),
            "desktopoverlay" to listOf("desktoppopup"),
            "desktopcontextmenu" to listOf(".*Menu", ".*Supernav"),
            "bigpicture" to BIGPICTURE.toList(),
            "bigpictureoverlay" to listOf("QuickAccess", "MainMenu"),
            "store" to listOf("~https://store.steampowered.com~", "~https://steamcommunity.com~"),
            "SP" to listOf("bigpicture"),
            "Steam Big Picture Mode" to listOf("bigpicture"),
            "MainMenu" to listOf("MainMenu.*"),
            "MainMenu_.*" to listOf("MainMenu"),
            "QuickAccess" to listOf("QuickAccess.*"),
            "QuickAccess_.*" to listOf("QuickAccess"),
            "Steam" to listOf("desktop"),
            "SteamLibraryWindow" to listOf("desktop"),
            "All" to listOf("bigpicture", "bigpictureoverlay"),
        )

        /** Safe relative path: no absolute prefix/drive and no `..` segment. */
        fun isSafeRelative(path: String): Boolean {
            // Trimmed first so surrounding whitespace cannot hide a leading '/' or a ".." segment;
            // ':' rules out drive letters and URL schemes.
            val p = path.trim()
            if (p.isEmpty() || p.startsWith("/") || p.startsWith("\\") || p.contains(':')) return false
            // Example: "img/bg.png" is accepted, "a/../b" and "C:/x" are not.
            return p.split('/', '\\').none { it.trim() == ".." }
        }

        /** RGB of a `#RRGGBB`/`#RGB` or `hsl(a)(h, s%, l%)` value, or null. */
        fun componentRgb(v: String): Triple<Int, Int, Int>? = try {
            when {
                v.startsWith("#") -> {
                    val h = v.substring(1)
                    if (h.length < 6) Triple(
                        h[0].digitToInt(16) * 17, h[1].digitToInt(16) * 17, h[2].digitToInt(16) * 17,
                    )
                    else Triple(
                        h.substring(0, 2).toInt(16),
                        h.substring(2, 4).toInt(16),
                        h.substring(4, 6).toInt(16),
                    )
                }
                (v.startsWith("hsla(") || v.startsWith("hsl(")) && v.endsWith(")") -> {
                    // Text between the parentheses split on commas; saturation and lightness lose
                    // their last character (the '%'), and any alpha part is ignored. Example:
                    // "hsla(30, 100%, 50%, 0.5)" gives (255, 127, 0).
                    val parts = v.substring(v.indexOf('(') + 1, v.length - 1).split(',')
                    hslToRgb(parts[0].trim().toDouble(), parts[1].trim().dropLast(1).toDouble(), parts[2].trim().dropLast(1).toDouble())
                }
                else -> null
            }
        } catch (e: RuntimeException) {
            null
        }

        private fun hslToRgb(hue: Double, sat: Double, light: Double): Triple<Int, Int, Int> {
            val h = hue / 360.0
            val l = light / 100.0
            val s = sat / 100.0
            // Zero saturation is grey: every channel is lightness * 255.
            if (s == 0.0) {
                val g = (l * 255.0).toInt(); return Triple(g, g, (l * 255.0).toInt())
            }
            val m2 = if (l <= 0.5) l * (1 + s) else l + s - l * s
            val m1 = 2 * l - m2
            fun mask(m1: Double, m2: Double, hh0: Double): Double {
                // h ± 1/3 can leave [0, 1); Kotlin's % keeps the dividend's sign, hence the +1
                // before the second modulo.
                val hh = ((hh0 % 1.0) + 1.0) % 1.0
                return when {
                    hh < 1.0 / 6 -> m1 + (m2 - m1) * hh * 6
                    hh < 1.0 / 2 -> m2
                    hh < 2.0 / 3 -> m1 + (m2 - m1) * (2.0 / 3 - hh) * 6
                    else -> m1
                }
            }
            // toInt truncates rather than rounds, so 127.5 becomes 127.
            return Triple(
                (mask(m1, m2, h + 1.0 / 3) * 255).toInt(),
                (mask(m1, m2, h) * 255).toInt(),
                (mask(m1, m2, h - 1.0 / 3) * 255).toInt(),
            )
        }

        /**
         * Accepts 3, 4, 6 or 8 hex digits after '#'.
         */
        private fun isValidHex(v: String) =
            v.startsWith("#") && v.length in setOf(4, 5, 7, 9) &&
                v.drop(1).all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }

        /** Synthetic manifest for a CSS-only theme folder (a `theme.json`-less theme): name from the
         *  folder, no flags/tab metadata, and its `theme.css` is injected everywhere. */
        fun cssOnly(folderName: String) = DeckyThemeManifest(
            name = folderName, displayName = null, id = folderName, author = null, version = "v1.0",
            description = null, manifestVersion = 1, target = null, flags = emptyList(),
            tabMappings = emptyMap(), inject = emptyList(), patches = emptyList(),
            dependencies = emptyMap(), cssOnly = true,
        )

        fun parse(text: String): DeckyThemeManifest {
            val root = Json.parseToJsonElement(text) as? JsonObject
                ?: throw IllegalArgumentException("theme.json is not an object")
            val name = root.str("name")?.takeIf { it.isNotBlank() }
                ?: throw IllegalArgumentException("theme.json has no name")
            // The version may be a JSON number or string; "2.0" becomes 2, and a missing or
            // non-numeric value counts as 1.
            val mv = (root["manifest_version"] as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull()?.toInt() ?: 1
            if (mv > LOADER_VERSION) {
                throw IllegalArgumentException("Theme needs a newer CSS Loader (manifest version $mv)")
            }
            // A `tabs` entry that is not an array maps to an empty list.
            val tabs = (root["tabs"] as? JsonObject)?.mapValues { it.value.strList() } ?: emptyMap()

            // Non-object patches and patches without options are silently dropped; the rest keep
            // manifest order.
            val patches = mutableListOf<Patch>()
            (root["patches"] as? JsonObject)?.forEach { (pName, pVal) ->
                (pVal as? JsonObject)?.let { parsePatch(pName, it) }?.let { patches += it }
            }

            val deps = mutableMapOf<String, Map<String, String>>()
            // Dependencies may be an object of theme name -> {patch: value} (non-string values
            // dropped) or a plain array of names with no settings.
            when (val dep = root["dependencies"]) {
                is JsonObject -> dep.forEach { (depName, depVal) ->
                    deps[depName] = (depVal as? JsonObject)?.entries
                        ?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.contentOrNull?.let { k to it } }
                        ?.toMap() ?: emptyMap()
                }
                is JsonArray -> dep.strList().forEach { deps[it] = emptyMap() }
                else -> {}
            }

            return DeckyThemeManifest(
                name = name,
                displayName = root.str("display_name"),
                id = root.str("id") ?: name,
                author = root.str("author"),
                version = root.str("version") ?: "v1.0",
                description = root.str("description"),
                manifestVersion = mv,
                target = root.str("target"),
                flags = root["flags"].strList().map { it.uppercase() },
                tabMappings = tabs,
                inject = injectMap(root["inject"]),
                patches = patches,
                dependencies = deps,
            )
        }

        private fun parsePatch(name: String, p: JsonObject): Patch? {
            val options: List<Pair<String, List<Pair<String, List<String>>>>> =
                if (p.containsKey("values")) {
                    (p["values"] as? JsonObject)?.map { (vName, rows) -> vName to injectMap(rows) } ?: emptyList()
                } else {
                    // Without `values`, every object-valued key other than "default" is an option.
                    p.filterKeys { it != "default" }
                        .filterValues { it is JsonObject }
                        .map { (vName, rows) -> vName to injectMap(rows) }
                }
            if (options.isEmpty()) return null
            val names = options.map { it.first }
            // A default that names no option falls back to the first option.
            val default = (p.str("default")?.takeIf { it in names }) ?: names.first()
            var type = p.str("type") ?: "dropdown"
            if (type !in setOf("dropdown", "checkbox", "slider", "none")) type = "dropdown"
            // A checkbox needs both "Yes" and "No" options; otherwise it is treated as a dropdown.
            if (type == "checkbox" && (!names.contains("No") || !names.contains("Yes"))) type = "dropdown"

            val components = (p["components"] as? JsonArray)?.mapNotNull { el ->
                val obj = el as? JsonObject ?: return@mapNotNull null
                val cName = obj.str("name") ?: return@mapNotNull null
                val cType = obj.str("type") ?: return@mapNotNull null
                if (cType != COLOR_PICKER && cType != IMAGE_PICKER && cType != FONT_PICKER) return@mapNotNull null
                // A component whose `on` names no option could never apply, so it is dropped.
                val on = obj.str("on")?.takeIf { it in names } ?: return@mapNotNull null
                val variable = obj.str("css_variable")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val default2 = obj.str("default") ?: ""
                // a broken manifest value falls back to a valid default instead of parse-failing the theme
                val safeDefault = if (cType == COLOR_PICKER && !isValidHex(default2) &&
                    !(default2.startsWith("hsl") && componentRgb(default2) != null)) "#FFFFFF" else default2
                Component(
                    patch = name,
                    name = cName,
                    type = cType,
                    default = safeDefault,
                    on = on,
                    cssVariable = if (variable.startsWith("--")) variable else "--$variable",
                    tabs = obj["tabs"].strList(),
                )
            } ?: emptyList()

            return Patch(name, default, type, options, components)
        }

        /**
         * Numbers and booleans come back as their literal text; JSON null and non-primitives give
         * null.
         */
        private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

        private fun JsonElement?.strList(): List<String> {
            val a = this as? JsonArray ?: return emptyList()
            return a.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        }

        private fun injectMap(e: JsonElement?): List<Pair<String, List<String>>> =
            (e as? JsonObject)?.map { (k, v) -> k to v.strList() } ?: emptyList()
    }
}
