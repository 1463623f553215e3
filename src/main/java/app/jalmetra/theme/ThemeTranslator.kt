/*
 * Collects every custom property across all sheets into one map, then fills a table of ranked
 * picks in three passes: Steam colour variables at rank 0, per-rule declarations ranked by
 * `!important`, role priority and rule order, and finally the `--gn-*` variables at
 * `Int.MAX_VALUE`. The picks become the flat fields of the `ThemeSpec`. The grouped parts (layout,
 * bars, text roles, controls, focus, menus, typography, motion) are read straight from the
 * variables and skip the ranking. `withLayoutDefault` and `stackDefaultLayout` merge a layout
 * choice into finished specs, and `namesUnknownClasses` checks sheets against a class map before
 * or apart from translation.
 */
package app.jalmetra.theme

/**
 * Turns a theme's stylesheets into a [ThemeSpec]. Two vocabularies are read:
 * - the app's own `--gn-*` variables, as [ThemeCssWriter] writes them (a native theme), less the
 *   game artwork, the shelf, the grid, the footer's hints, title outlines and the tiles' poses and
 *   cover effects, which no screen here draws yet;
 * - Steam's CSS: its colour variables ([SteamClassRoles.STEAM_VAR_TOKENS]), and rules on Steam
 *   classes, whose role ([SteamClassRoles.roleOf] of the readable name [SteamClassMap] gives) says
 *   which field a background, text colour, border or blur sets.
 * A native variable wins over what Steam CSS gives; among rules, an `!important` declaration wins,
 * then the stronger role match, then the later rule.
 */
object ThemeTranslator {
    /**
     * Captures a class selector's name without its dot, allowing one leading hyphen; for example,
     * `.a .Foo_bar-1:hover` gives `a` and then `Foo_bar-1`.
     */
    private val CLASS_RE = Regex("\\.(-?[A-Za-z_][A-Za-z0-9_-]*)")

    /** A field's value and how strongly it was set; a weaker candidate never replaces a stronger one. */
    private class Pick(val value: Any, val rank: Int)

    /**
     * Holds the winning candidate for each spec field by name; values are stored untyped and read
     * back by the typed getters below.
     */
    private class Fields {
        val picks = HashMap<String, Pick>()

        // A null value is never stored and returns false. An equal rank replaces the old pick, so
        // the later offer wins a tie; for example, rank 5 over rank 5 replaces it, while rank 4
        // over rank 5 is refused.
        fun offer(field: String, value: Any?, rank: Int): Boolean {
            if (value == null) return false
            val old = picks[field]
            if (old != null && old.rank > rank) return false
            picks[field] = Pick(value, rank)
            return true
        }

        // Each getter returns null when the field is unset or holds a value of another type.
        fun color(field: String) = picks[field]?.value as? Int
        fun float(field: String) = picks[field]?.value as? Float
        fun string(field: String) = picks[field]?.value as? String
        fun gradient(field: String) = picks[field]?.value as? ThemeGradient
    }

    /** The `--gn-*` variables that hold a colour, by the spec field they set. */
    private val NATIVE_COLORS = mapOf(
        "--gn-background" to "background", "--gn-surface" to "surface", "--gn-surface-variant" to "surfaceVariant",
        "--gn-primary" to "primary", "--gn-on-primary" to "onPrimary", "--gn-text" to "text",
        "--gn-text-muted" to "textMuted", "--gn-outline" to "outline", "--gn-focus" to "focus", "--gn-bar" to "bar",
        "--gn-card" to "card", "--gn-button" to "button", "--gn-on-button" to "onButton", "--gn-toggle" to "toggle",
        "--gn-menu" to "menu", "--gn-on-menu" to "onMenu",
    )

    /** The `--gn-*` lengths and numbers, by the spec field they set. */
    private val NATIVE_NUMBERS = mapOf(
        "--gn-corner-radius" to "cornerRadiusDp", "--gn-panel-opacity" to "panelOpacity", "--gn-blur" to "blurDp",
        "--gn-focus-glow" to "focusGlowDp",
    )

    /** Which field a Steam role's background colour sets. */
    private val BACKGROUND_OF = mapOf(
        SteamRole.PAGE_BACKGROUND to "background", SteamRole.PANEL to "surface", SteamRole.HEADER to "bar",
        SteamRole.FOOTER to "bar", SteamRole.CARD to "card", SteamRole.CONTROL to "surfaceVariant",
        SteamRole.MENU to "menu", SteamRole.BUTTON to "button", SteamRole.BUTTON_PRIMARY to "primary",
        SteamRole.FOCUS to "focus", SteamRole.FOCUS_WITHIN to "focus", SteamRole.ACCENT to "primary",
        SteamRole.ACCENT_HANDLE to "toggle", SteamRole.DIVIDER to "outline",
    )

    /** Which field a Steam role's text colour sets. */
    private val TEXT_OF = mapOf(
        SteamRole.TEXT to "text", SteamRole.TEXT_MUTED to "textMuted", SteamRole.ON_PRIMARY_TEXT to "onPrimary",
        SteamRole.BUTTON to "onButton", SteamRole.MENU to "onMenu",
    )

    /**
     * Returns the spec with `total`, the number of rules seen, and `applied`, the number of rules
     * whose declarations set at least one field.
     */
    fun translate(sheets: List<SourceSheet>, classMap: SteamClassMap): TranslationResult {
        val vars = HashMap<String, String>()
        val importantVars = HashSet<String>()
        // Custom properties are global here, whatever their selector. A later declaration replaces
        // an earlier one unless the earlier one was `!important` and the later is not.
        for (s in sheets) for (r in s.sheet.rules) for (d in r.decls) {
            if (!d.property.startsWith("--") || (d.property in importantVars && !d.important)) continue
            vars[d.property] = d.value
            if (d.important) importantVars += d.property
        }
        // Expands `var()` references against the collected map before any value is parsed.
        val resolve = { v: String -> CssValues.resolveVars(v, vars::get) }
        val f = Fields()
        var total = 0
        var applied = 0
        var order = 0

        // Steam's colour variables feed their tokens at the lowest rank.
        for ((name, tokens) in SteamClassRoles.STEAM_VAR_TOKENS) {
            // A Steam variable that no sheet declares adds nothing. Its `cornerRadius` and
            // `backgroundGradient` tokens need their own parsers; every other token is taken as a
            // colour field of the same name.
            val value = vars[name]?.let(resolve) ?: continue
            for (t in tokens) when (t) {
                "cornerRadius" -> f.offer("cornerRadiusDp", CssValues.lengthDp(value), 0)
                "backgroundGradient" -> f.offer("backgroundGradient", CssValues.parseGradient(value), 0)
                else -> f.offer(t, CssValues.parseColor(value)?.toArgb(), 0)
            }
        }

        // Font families are keyed in lowercase. They are filled sheet by sheet ahead of that
        // sheet's rules, so a rule's `font-family` sees only faces from its own or earlier sheets.
        val faces = HashMap<String, String>()
        for (s in sheets) {
            for (face in s.sheet.fontFaces) {
                // A face without a family or a `src` URL is skipped, and so is one whose URL the
                // sheet can't resolve.
                val family = face.firstOrNull { it.property == "font-family" }?.value?.trim('"', '\'', ' ') ?: continue
                val src = face.firstOrNull { it.property == "src" }?.value?.let(CssValues::firstUrl) ?: continue
                s.resolveFont(src)?.let { faces[family.lowercase()] = it }
            }
            for (rule in s.sheet.rules) {
                // `order` counts rules across all sheets and feeds the rank, so later rules
                // outrank earlier ones of the same strength.
                total++
                order++
                var used = false
                // Only the last class in each selector names its role, through its readable name
                // from the class map. Selectors whose class has no role drop out.
                val roles = rule.selectors.mapNotNull { sel ->
                    CLASS_RE.findAll(sel).lastOrNull()?.groupValues?.get(1)
                        ?.let { SteamClassRoles.roleOf(classMap.readable(it).first) }
                }
                // With several selectors, the highest-priority role speaks for the whole rule.
                val role = roles.maxByOrNull { it.priority }
                for (d in rule.decls) {
                    if (d.property.startsWith("--")) continue
                    // Worked example: an `!important` declaration on a role of priority 3 in the
                    // 12th rule ranks 1_000_000 + 3_000 + 12 = 1_003_012. The order is capped at
                    // 999, so it never reaches the role digits; past the 999th rule, ties among
                    // equally placed rules fall to the later offer.
                    val rank = (if (d.important) 1_000_000 else 0) + (role?.priority ?: 0) * 1_000 + order.coerceAtMost(999)
                    val value = resolve(d.value)
                    // The offer is evaluated before `|| used`, so a rule that has already set a
                    // field still offers its remaining declarations.
                    used = when (d.property) {
                        "font-family" -> value.split(',').map { it.trim('"', '\'', ' ').lowercase() }
                            .firstNotNullOfOrNull { faces[it] }.let { f.offer("fontFile", it, rank) }
                        else -> role != null && fromRole(f, role.role, d.property, value, s, rank)
                    } || used
                }
                // A rule counts as applied if any of its declarations was accepted when offered,
                // even if a stronger pick replaces it later.
                if (used) applied++
            }
        }

        // The app's own variables win over everything Steam CSS gives.
        val native = Int.MAX_VALUE
        // Native values go in at `Int.MAX_VALUE`, which no rule rank reaches, so they replace
        // every Steam pick. An unparsable value offers null and leaves the Steam pick in place.
        for ((name, field) in NATIVE_COLORS) vars[name]?.let { f.offer(field, CssValues.parseColor(resolve(it))?.toArgb(), native) }
        for ((name, field) in NATIVE_NUMBERS) {
            // Accepts a CSS length or a bare number, for example `0.8` for an opacity.
            vars[name]?.let { v -> resolve(v).let { f.offer(field, CssValues.lengthDp(it) ?: it.trim().toFloatOrNull(), native) } }
        }
        // The URL is resolved against each sheet in turn, and the first sheet that resolves it
        // wins.
        fun urlOf(name: String, resolver: (SourceSheet, String) -> String?): String? =
            vars[name]?.let { CssValues.firstUrl(resolve(it)) }?.let { u -> sheets.firstNotNullOfOrNull { resolver(it, u) } }
        f.offer("fontFile", urlOf("--gn-font") { s, u -> s.resolveFont(u) }, native)
        f.offer("backgroundImage", urlOf("--gn-background-image") { s, u -> s.resolveUrl(u) }, native)
        vars["--gn-background-gradient"]?.let { f.offer("backgroundGradient", CssValues.parseGradient(resolve(it)), native) }
        vars["--gn-accent-gradient"]?.let { f.offer("accentGradient", CssValues.parseGradient(resolve(it)), native) }
        vars["--gn-library-layout"]?.let { f.offer("libraryLayout", resolve(it).trim(), native) }

        // The app's own groups (bars, text, controls, focus, menus, type, motion) come from its
        // variables alone, read as the starter theme documents them.
        fun text(name: String) = vars[name]?.let(resolve)?.trim()?.takeIf { it.isNotEmpty() }
        // These readers treat a missing variable and one that resolves to blank text alike, giving
        // null.
        fun color(name: String) = text(name)?.let { CssValues.parseColor(it)?.toArgb() }
        fun fill(name: String) = text(name)?.let(CssValues::parseFill)
        fun length(name: String) = text(name)?.let(CssValues::lengthDp)
        // Drops a trailing `s` or `em` before parsing, so `0.3s` reads as 0.3 and `0.05em` as
        // 0.05; any other unit gives null.
        fun number(name: String) = text(name)?.removeSuffix("s")?.removeSuffix("em")?.toFloatOrNull()
        fun lineWidth(name: String) = text(name)?.let(CssValues::borderWidthDp)
        fun lineColor(name: String) = text(name)?.let { CssValues.findColors(it).firstOrNull()?.toArgb() }
        // `1` or `true` in any case gives true, any other text gives false, and a missing variable
        // gives null.
        fun flag(name: String) = text(name)?.let { it == "1" || it.equals("true", ignoreCase = true) }
        fun uppercase(name: String) = text(name)?.equals("uppercase", ignoreCase = true)
        // Only `bold` is named and maps to 700; any other value must be an integer weight.
        fun weight(name: String) = text(name)?.let { if (it.equals("bold", ignoreCase = true)) 700 else it.toIntOrNull() }
        // Reads the group of variables that share prefix `p`, such as `--gn-header-fill`, and
        // gives null when none of them is set.
        fun bar(p: String) = ThemeBar(
            color = color(p), fill = fill("$p-fill"), borderColor = lineColor("$p-border"), borderDp = lineWidth("$p-border"),
            glowColor = lineColor("$p-glow"), glowDp = lineWidth("$p-glow"), blurDp = length("$p-blur"),
            textColor = color("$p-text"), heightScale = number("$p-height"),
        ).takeIf { !it.isEmpty }

        // Each group is nulled by `takeIf` when all its fields are unset, so an absent group is
        // null rather than an empty object.
        val spec = ThemeSpec(
            background = f.color("background"), surface = f.color("surface"), surfaceVariant = f.color("surfaceVariant"),
            primary = f.color("primary"), onPrimary = f.color("onPrimary"), text = f.color("text"),
            textMuted = f.color("textMuted"), outline = f.color("outline"), focus = f.color("focus"), bar = f.color("bar"),
            cornerRadiusDp = f.float("cornerRadiusDp"), fontFile = f.string("fontFile"),
            backgroundImage = f.string("backgroundImage"), backgroundGradient = f.gradient("backgroundGradient"),
            panelOpacity = f.float("panelOpacity"), blurDp = f.float("blurDp"), card = f.color("card"),
            button = f.color("button"), onButton = f.color("onButton"), toggle = f.color("toggle"), menu = f.color("menu"),
            onMenu = f.color("onMenu"), accentGradient = f.gradient("accentGradient"), focusGlowDp = f.float("focusGlowDp"),
            layout = ThemeLayout(
                cardScale = number("--gn-card-scale"), libraryLayout = f.string("libraryLayout"),
                titleAlign = text("--gn-title-align"), hideBadges = flag("--gn-hide-badges"),
                cardCornerRadiusDp = length("--gn-card-corner-radius"), iconCornerRadiusDp = length("--gn-icon-corner-radius"),
                hideTabCounts = flag("--gn-hide-tab-counts"),
            ).takeIf { !it.isEmpty },
            header = bar("--gn-header"), footer = bar("--gn-footer"),
            textRoles = ThemeTextRoles(
                heading = color("--gn-heading"), subtitle = color("--gn-subtitle"),
                glowColor = lineColor("--gn-text-glow"), glowDp = lineWidth("--gn-text-glow"),
            ).takeIf { !it.isEmpty },
            controls = ThemeControls(
                toggleOn = fill("--gn-toggle-on"), toggleOff = color("--gn-toggle-off"),
                thumbOn = color("--gn-thumb-on"), thumbOff = color("--gn-thumb-off"),
                sliderTrack = color("--gn-slider-track"), sliderThumb = color("--gn-slider-thumb"),
                buttonFill = fill("--gn-button-fill"), buttonFocusFill = fill("--gn-button-focus"),
                onButtonFocus = color("--gn-on-button-focus"), buttonUnderlineColor = lineColor("--gn-button-underline"),
                buttonUnderlineDp = lineWidth("--gn-button-underline"), tabFill = color("--gn-tab"), onTab = color("--gn-on-tab"),
            ).takeIf { !it.isEmpty },
            focusStyle = ThemeFocus(
                ringDp = length("--gn-focus-ring"), ringColor = color("--gn-focus-ring-color"),
                fill = fill("--gn-focus-fill"), onFill = color("--gn-on-focus-fill"),
                underline = text("--gn-focus-underline")?.let { u ->
                    CssValues.parseGradient(u) ?: CssValues.parseColor(u)?.toArgb()?.let { ThemeGradient(90f, listOf(it, it)) }
                },
                underlineDp = length("--gn-focus-underline-height"), blink = flag("--gn-focus-blink"),
            ).takeIf { !it.isEmpty },
            menuStyle = ThemeMenu(
                cornerRadiusDp = length("--gn-menu-radius"), fill = fill("--gn-menu-fill"), opacity = number("--gn-menu-opacity"),
                blurDp = length("--gn-menu-blur"), borderColor = lineColor("--gn-menu-border"), borderDp = lineWidth("--gn-menu-border"),
                glowDp = length("--gn-menu-glow"), focusFill = color("--gn-menu-focus"), onFocus = color("--gn-on-menu-focus"),
            ).takeIf { !it.isEmpty },
            panelFill = fill("--gn-panel-fill"),
            typography = ThemeTypography(
                scale = number("--gn-text-size"), titleScale = number("--gn-title-size"),
                footerScale = number("--gn-footer-text-size"), headingWeight = weight("--gn-heading-weight"),
                selectedWeight = weight("--gn-selected-weight"), letterSpacingEm = number("--gn-letter-spacing"),
                headingUppercase = uppercase("--gn-heading-case"), tabUppercase = uppercase("--gn-tab-case"),
                footerUppercase = uppercase("--gn-footer-case"), allUppercase = uppercase("--gn-text-case"),
            ).takeIf { !it.isEmpty },
            motion = ThemeMotion(
                fillSlideSec = number("--gn-fill-slide"), panelSlideSec = number("--gn-panel-slide"),
                underlineSlideSec = number("--gn-focus-underline-slide"),
            ).takeIf { !it.isEmpty },
        )
        // The counts are returned alongside the spec, which is built from the picks and the
        // variables.
        return TranslationResult(spec, total, applied)
    }

    /** Offers what one declaration on a Steam role sets; whether it set anything. */
    private fun fromRole(f: Fields, role: SteamRole, property: String, value: String, sheet: SourceSheet, rank: Int): Boolean =
        when (property) {
            "background", "background-color" -> {
                // Only the page background role takes an image, and only from a URL the sheet
                // resolves.
                val image = if (role == SteamRole.PAGE_BACKGROUND) CssValues.firstUrl(value)?.let(sheet.resolveUrl) else null
                val color = CssValues.findColors(value).firstOrNull()?.toArgb()
                // `or` does not short-circuit, so the image and the colour are both offered from
                // the same declaration.
                f.offer("backgroundImage", image, rank) or (BACKGROUND_OF[role]?.let { f.offer(it, color, rank) } ?: false)
            }
            "background-image" -> role == SteamRole.PAGE_BACKGROUND &&
                f.offer("backgroundImage", CssValues.firstUrl(value)?.let(sheet.resolveUrl), rank)
            "color" -> TEXT_OF[role]?.let { f.offer(it, CssValues.parseColor(value)?.toArgb(), rank) } ?: false
            "border-color" -> when (role) {
                // A border colour sets a field only on a divider or focus role; on any other role
                // it is ignored.
                SteamRole.DIVIDER -> f.offer("outline", CssValues.parseColor(value)?.toArgb(), rank)
                SteamRole.FOCUS, SteamRole.FOCUS_WITHIN -> f.offer("focus", CssValues.parseColor(value)?.toArgb(), rank)
                else -> false
            }
            "border-radius" -> (role == SteamRole.CARD || role == SteamRole.PANEL) &&
                f.offer("cornerRadiusDp", CssValues.lengthDp(value), rank)
            "backdrop-filter" -> (role == SteamRole.PANEL || role == SteamRole.MENU) &&
                f.offer("blurDp", CssValues.blurDp(value), rank)
            else -> false
        }

    /** [layout] as the library layout of [spec] when the spec sets none itself. */
    fun withLayoutDefault(spec: ThemeSpec, layout: String?): ThemeSpec =
        if (layout == null || spec.layout?.libraryLayout != null) spec
        else spec.copy(layout = (spec.layout ?: ThemeLayout()).copy(libraryLayout = layout))

    /** The default layout of a stack of enabled themes: the last theme's vote wins, as its fields do. */
    fun stackDefaultLayout(layouts: List<String?>): String? = layouts.lastOrNull { it != null }

    /** Whether [sheets] name Steam classes that [known] can't read: a newer class map is needed. */
    fun namesUnknownClasses(sheets: List<CssSheet>, known: SteamClassMap): Boolean =
        sheets.any { s ->
            s.rules.any { r ->
                r.selectors.any { sel ->
                    CLASS_RE.findAll(sel).any { known.readable(it.groupValues[1]).second == SteamClassMap.How.OPAQUE_UNMAPPED }
                }
            }
        }
}
