/*
 * Describes a theme as optional colours, dimensions, asset names and nested style groups, where
 * null means the value is not specified. Themes are stacked with overlay, in which the argument's
 * non-null values win. Nested groups that have their own overlay are merged field by field, while
 * scalars, gradients and panelFill are replaced whole. Order matters: base.overlay(user) lets the
 * user spec win, and swapping the two reverses every conflict. isEmpty and setFields report what a
 * spec defines.
 */
package app.jalmetra.theme

/**
 * Colour fields are Int values, and the Dp-suffixed fields are sizes in density-independent
 * pixels.
 */
data class ThemeSpec(
    val background: Int? = null,
    val surface: Int? = null,
    val surfaceVariant: Int? = null,
    val primary: Int? = null,
    val onPrimary: Int? = null,
    val text: Int? = null,
    val textMuted: Int? = null,
    val outline: Int? = null,
    val focus: Int? = null,
    val bar: Int? = null,
    val cornerRadiusDp: Float? = null,
    val fontFile: String? = null,
    val backgroundImage: String? = null,
    val backgroundGradient: ThemeGradient? = null,
    val panelOpacity: Float? = null,
    val blurDp: Float? = null,
    val card: Int? = null,
    val button: Int? = null,
    val onButton: Int? = null,
    val toggle: Int? = null,
    val menu: Int? = null,
    val onMenu: Int? = null,
    val accentGradient: ThemeGradient? = null,
    val focusGlowDp: Float? = null,
    val layout: ThemeLayout? = null,
    val header: ThemeBar? = null,
    val footer: ThemeBar? = null,
    val textRoles: ThemeTextRoles? = null,
    val controls: ThemeControls? = null,
    val focusStyle: ThemeFocus? = null,
    val menuStyle: ThemeMenu? = null,
    val panelFill: ThemeFill? = null,
    val typography: ThemeTypography? = null,
    val hero: ThemeHero? = null,
    val motion: ThemeMotion? = null,
) {
    /**
     * Data class equality compares every constructor property, so this is true only when all
     * fields are null. A spec holding a nested group with no values set is still not empty here.
     */
    val isEmpty: Boolean get() = this == EMPTY

    /** Returns a copy where [top]'s non-null values win over this spec's. */
    fun overlay(top: ThemeSpec): ThemeSpec = ThemeSpec(
        background = top.background ?: background,
        surface = top.surface ?: surface,
        surfaceVariant = top.surfaceVariant ?: surfaceVariant,
        primary = top.primary ?: primary,
        onPrimary = top.onPrimary ?: onPrimary,
        text = top.text ?: text,
        textMuted = top.textMuted ?: textMuted,
        outline = top.outline ?: outline,
        focus = top.focus ?: focus,
        bar = top.bar ?: bar,
        cornerRadiusDp = top.cornerRadiusDp ?: cornerRadiusDp,
        fontFile = top.fontFile ?: fontFile,
        backgroundImage = top.backgroundImage ?: backgroundImage,
        backgroundGradient = top.backgroundGradient ?: backgroundGradient,
        panelOpacity = top.panelOpacity ?: panelOpacity,
        blurDp = top.blurDp ?: blurDp,
        card = top.card ?: card,
        button = top.button ?: button,
        onButton = top.onButton ?: onButton,
        toggle = top.toggle ?: toggle,
        menu = top.menu ?: menu,
        onMenu = top.onMenu ?: onMenu,
        accentGradient = top.accentGradient ?: accentGradient,
        focusGlowDp = top.focusGlowDp ?: focusGlowDp,
        layout = when {
            // These branches follow the same null rules as merge: an absent top layout keeps the
            // lower one, and only two present layouts are merged.
            top.layout == null -> layout
            layout == null -> top.layout
            else -> layout.overlay(top.layout)
        },
        header = merge(header, top.header) { a, b -> a.overlay(b) },
        footer = merge(footer, top.footer) { a, b -> a.overlay(b) },
        textRoles = merge(textRoles, top.textRoles) { a, b -> a.overlay(b) },
        controls = merge(controls, top.controls) { a, b -> a.overlay(b) },
        focusStyle = merge(focusStyle, top.focusStyle) { a, b -> a.overlay(b) },
        menuStyle = merge(menuStyle, top.menuStyle) { a, b -> a.overlay(b) },
        panelFill = top.panelFill ?: panelFill,
        typography = merge(typography, top.typography) { a, b -> a.overlay(b) },
        hero = merge(hero, top.hero) { a, b -> a.overlay(b) },
        motion = merge(motion, top.motion) { a, b -> a.overlay(b) },
    )

    /** Names of the fields this theme sets. */
    fun setFields(): List<String> = buildList {
        if (background != null) add("background")
        if (surface != null) add("surface")
        if (surfaceVariant != null) add("surfaceVariant")
        if (primary != null) add("primary")
        if (onPrimary != null) add("onPrimary")
        if (text != null) add("text")
        if (textMuted != null) add("textMuted")
        if (outline != null) add("outline")
        if (focus != null) add("focus")
        if (bar != null) add("bar")
        // Some reported names drop the Dp or File suffix. For example, cornerRadiusDp is reported
        // as "cornerRadius" and fontFile as "font", so callers matching these strings must use the
        // reported names.
        if (cornerRadiusDp != null) add("cornerRadius")
        if (fontFile != null) add("font")
        if (backgroundImage != null) add("backgroundImage")
        if (backgroundGradient != null) add("backgroundGradient")
        if (panelOpacity != null) add("panelOpacity")
        if (blurDp != null) add("blur")
        if (card != null) add("card")
        if (button != null) add("button")
        if (onButton != null) add("onButton")
        if (toggle != null) add("toggle")
        if (menu != null) add("menu")
        if (onMenu != null) add("onMenu")
        if (accentGradient != null) add("accentGradient")
        if (focusGlowDp != null) add("focusGlow")
        // Nested groups count only when they are present and report themselves as non-empty. A
        // setFields result can therefore be empty for a spec whose isEmpty is false.
        if (layout != null && !layout.isEmpty) add("layout")
        if (header != null && !header.isEmpty) add("header")
        if (footer != null && !footer.isEmpty) add("footer")
        if (textRoles != null && !textRoles.isEmpty) add("textRoles")
        if (controls != null && !controls.isEmpty) add("controls")
        if (focusStyle != null && !focusStyle.isEmpty) add("focusStyle")
        if (menuStyle != null && !menuStyle.isEmpty) add("menuStyle")
        if (panelFill != null && !panelFill.isEmpty) add("panelFill")
        if (typography != null && !typography.isEmpty) add("typography")
        if (hero != null && !hero.isEmpty) add("hero")
        if (motion != null && !motion.isEmpty) add("motion")
    }

    companion object {
        /**
         * All properties default to null, so this instance is the reference isEmpty compares
         * against.
         */
        val EMPTY = ThemeSpec()

        /**
         * Passes the lower value first, so the nested overlay receives top as its argument,
         * matching the order of this class's own overlay. For example, if below header is A and
         * top header is B, the result is A.overlay(B).
         */
        private inline fun <T : Any> merge(below: T?, top: T?, overlay: (T, T) -> T): T? = when {
            // A null on top keeps the lower value, so a higher layer can never clear a value by
            // leaving it null.
            top == null -> below
            below == null -> top
            else -> overlay(below, top)
        }
    }
}
