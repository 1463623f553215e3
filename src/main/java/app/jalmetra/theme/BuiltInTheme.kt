/*
 * Generates the theme JSON for the built-in Custom theme, together with a map from each control
 * name to its section, once and on first use. build() runs a fixed script of factory calls. Each
 * factory turns a control name and its CSS variables into a choice object through choice, setVar
 * and component, then registers it with the local put. put also files the control under the
 * section that is current at that moment. Patches keep insertion order, so the JSON lists controls
 * in script order, and currentName, migrateSaved and migrateKeys rewrite saved names that contain
 * renamed words so they match the current control names.
 */
package app.jalmetra.theme

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The "Custom" built-in theme: its theme JSON is generated here from a list of
 * patches, each filed under a section.
 */
object BuiltInTheme {
    /**
     * Compared against the id passed to migrateSaved, so saved data under any other id is left
     * alone.
     */
    const val ID = "builtin-custom"
    const val NAME = "Custom"
    /**
     * Written into the generated JSON's version field, next to NAME.
     */
    const val VERSION = "v2.1"

    /**
     * Label of the option that writes nothing. Dropdowns and sliders use it as their default and
     * usually as their first entry; Tile size places it in the middle instead.
     */
    private const val DEFAULT = "Default"
    /**
     * YES and NO are the two checkbox options. NO is the default and carries an empty rule, so an
     * unchecked box writes no variables.
     */
    private const val YES = "Yes"
    private const val NO = "No"
    /**
     * Name a color picker component gets when the caller passes none.
     */
    private const val COLOR = "Color"

    /**
     * Carries both results of a single build run, so the JSON and the section map always come from
     * the same pass.
     */
    private data class Built(val json: String, val sections: Map<String, String>)

    // Built once, on first use.
    private val built by lazy { build() }

    /**
     * The first read runs build(). If build throws, for example on a duplicate control name, the
     * error surfaces at this read or at sectionOf.
     */
    val themeJson: String get() = built.json

    /** The section a control sits in. */
    fun sectionOf(patch: String): String? = built.sections[patch]

    // --- tree construction: the JSON keys are fixed text ---

    private fun str(value: String): JsonPrimitive = JsonPrimitive(value)

    /**
     * Keys keep their argument order, and a repeated key keeps only its last value.
     */
    private fun obj(vararg pairs: Pair<String, JsonElement>): JsonObject =
        JsonObject(linkedMapOf(*pairs))

    /**
     * Every element becomes a JSON string, so a number passed through here is written quoted.
     */
    private fun arr(vararg values: String): JsonArray = JsonArray(values.map { str(it) })

    /** A rule with no condition: the chosen value always writes these variables. */
    private fun setVars(vararg variables: Pair<String, String>): JsonObject =
        JsonObject(variables.associate { (variable, value) -> variable to arr(value, "All") })

    /**
     * Shorthand for a single-variable rule: setVar("--gn-x", "1") yields {"--gn-x": ["1", "All"]}.
     */
    private fun setVar(variable: String, value: String): JsonObject =
        setVars(variable to value)

    /**
     * Builds one patch object with type, default label, the options map in the given order and,
     * only when non-empty, the components array. Options that repeat a label collapse to the last
     * one, because linkedMapOf keeps one entry per key.
     */
    private fun choice(
        type: String,
        default: String,
        values: List<Pair<String, JsonObject>>,
        components: List<JsonObject> = emptyList(),
    ): JsonObject = JsonObject(buildMap<String, JsonElement> {
        put("type", str(type))
        put("default", str(default))
        put("values", JsonObject(linkedMapOf(*values.toTypedArray())))
        // Controls without pickers omit the key entirely rather than writing an empty array.
        if (components.isNotEmpty()) put("components", JsonArray(components))
    })

    /**
     * A picker that is switched on, shown on the All tab, and writes its picked value to the given
     * CSS variable. Image and font pickers in this file pass an empty default.
     */
    private fun component(
        name: String,
        type: String,
        variable: String,
        default: String,
    ): JsonObject = obj(
        "name" to str(name),
        "type" to str(type),
        "on" to str(YES),
        "default" to str(default),
        "css_variable" to str(variable),
        "tabs" to arr("All"),
    )

    /**
     * Pickers are named Color unless the caller passes a name, as gradients do with Start and End.
     */
    private fun colorComponent(variable: String, default: String, name: String = COLOR): JsonObject =
        component(name, "color-picker", variable, default)

    // --- patch factories ---

    private val RADII = listOf("0", "4", "8", "12", "16", "24")
    /**
     * Blur labels paired with pixel counts; lengths turns 12 into "12px".
     */
    private val BLURS = listOf("Light" to 6, "Medium" to 12, "Strong" to 24)
    /**
     * Opacity labels paired with values that are written unchanged as CSS strings.
     */
    private val OPACITIES =
        listOf("100%" to "1", "90%" to "0.9", "75%" to "0.75", "50%" to "0.5", "25%" to "0.25")
    // Bar heights as multipliers of the default height (1 = default).
    private val BAR_HEIGHTS = listOf("Compact" to "0.8", "Tall" to "1.25", "Extra tall" to "1.5")
    /**
     * Line and ring widths. Call sites label them "1 px", and lengths writes them as "1px".
     */
    private val WIDTHS = listOf(1, 2, 3, 4) // px, as a plain number
    // Animation speeds (seconds a cycle takes, slow to fast).
    private val SLIDES = listOf("Slow" to "20s", "Medium" to "12s", "Fast" to "4s")
    // Words renamed in control names; currentName applies them to saved names.
    private val RENAMED_WORDS =
        listOf("colour" to "color", "Colour" to "Color", "Centred" to "Centered", "Centre" to "Center")

    /**
     * Runs the whole control script once. The helpers are local so they can close over patches,
     * sections and section. Each group of controls must be added after section has been set to its
     * heading.
     */
    private fun build(): Built {
        // LinkedHashMap keeps script order, which becomes the order of patches in the output JSON.
        val patches = LinkedHashMap<String, JsonElement>()
        val sections = LinkedHashMap<String, String>()
        // Reassigned before each group of calls; put records whatever value it holds when called.
        var section = ""

        fun put(name: String, patch: JsonObject) {
            // A repeated name throws IllegalStateException with that name as the message, so no
            // control silently replaces another.
            check(patches.put(name, patch) == null) { name }
            sections[name] = section
        }

        // The Yes option applies yes, and No applies nothing and is the default. Pickers passed in
        // components travel with the checkbox.
        fun checkbox(name: String, yes: JsonObject = obj(), components: List<JsonObject> = emptyList()) =
            put(name, choice("checkbox", NO, listOf(NO to obj(), YES to yes), components))

        /** A checkbox with one color picker. */
        fun color(name: String, variable: String, default: String) =
            checkbox(name, components = listOf(colorComponent(variable, default)))

        /** A checkbox that just turns something on. */
        fun flag(name: String, variable: String) = checkbox(name, setVar(variable, "1"))

        // Prepends the empty Default option, so Default is both the first entry and the selected
        // default.
        fun dropdown(name: String, options: List<Pair<String, JsonObject>>) =
            put(name, choice("dropdown", DEFAULT, listOf(DEFAULT to obj()) + options))

        /** [options] writes the same variable with different values. */
        fun values(name: String, variable: String, options: List<Pair<String, String>>) =
            dropdown(name, options.map { (label, value) -> label to setVar(variable, value) })

        /** [values] with units on the values, so call sites aren't full of "px". */
        fun lengths(name: String, variable: String, options: List<Pair<String, Int>>) =
            values(name, variable, options.map { (label, n) -> label to "${n}px" })

        /** A slider over labelled steps, starting at Default. */
        fun slider(name: String, variable: String, steps: List<Pair<String, String>>) =
            put(
                name,
                choice(
                    "slider", DEFAULT,
                    listOf(DEFAULT to obj()) +
                        steps.map { (label, value) -> label to setVar(variable, value) },
                ),
            )

        // One checkbox carrying an image picker for each (label, variable) pair, each picker with
        // an empty default.
        fun images(name: String, vararg images: Pair<String, String>) =
            checkbox(name, components = images.map { (label, variable) ->
                component(label, "image-picker", variable, "")
            })

        // Adds five controls: an image checkbox with Image and Mask pickers, then four inset
        // sliders. For "Cover frame" on --gn-tile-frame the sliders are "Cover frame left", "top",
        // "width" and "height", writing --gn-tile-frame-inset-left and so on.
        fun frame(name: String, variable: String) {
            images(name, "Image" to variable, "Mask" to "$variable-mask")
            // Steps 0, 4, 8, 12, 16 and 20 give labels "0%" to "20%" with values from
            // Double.toString, for example 4 gives "0.04" and 0 gives "0.0".
            val edges = (0..20 step 4).map { "$it%" to (it / 100.0).toString() }
            // Steps 60, 68, 76, 84, 92 and 100; 100 is reached exactly and gives "100%" with the
            // value "1.0".
            val sizes = (60..100 step 8).map { "$it%" to (it / 100.0).toString() }
            // Left and top share the edge steps, while width and height share the size steps.
            slider("$name left", "$variable-inset-left", edges)
            slider("$name top", "$variable-inset-top", edges)
            slider("$name width", "$variable-inset-width", sizes)
            slider("$name height", "$variable-inset-height", sizes)
        }

        /**
         * A checkbox that draws a line in a picked color, and a dropdown for the
         * line's size.
         */
        fun line(
            name: String,
            sizeName: String,
            variable: String,
            color: String,
            defaultPx: Int,
            sizes: List<Pair<String, Int>>,
        ) {
            // The line's own variables, named after its CSS variable.
            val part = "--gn-custom-${variable.removePrefix("--gn-")}"
            // Example: --gn-header-border gives the part --gn-custom-header-border, and checking
            // the box writes "var(--gn-custom-header-border-size, 1px)
            // var(--gn-custom-header-border)". The picker fills the color part, and while the size
            // dropdown stays at Default the size falls back to defaultPx.
            checkbox(
                name,
                setVar(variable, "var($part-size, ${defaultPx}px) var($part)"),
                listOf(colorComponent(part, color)),
            )
            // The size dropdown is a separate control that writes only $part-size. sizeName must
            // therefore differ from every other control name.
            lengths(sizeName, "$part-size", sizes)
        }

        /**
         * A text outline: a checkbox with its color, and a dropdown of quick-pick
         * sizes and blurs.
         */
        fun stroke(name: String, variable: String) {
            // Same naming as line: --gn-title-stroke gives --gn-custom-title-stroke.
            val part = "--gn-custom-${variable.removePrefix("--gn-")}"
            // When checked, the value is size, color and blur in that order. Size and blur fall
            // back to 2px and 0px until the style dropdown sets them, and the picker starts at
            // black.
            checkbox(
                name,
                setVar(variable, "var($part-size, 2px) var($part) var($part-blur, 0px)"),
                listOf(colorComponent(part, "#000000")),
            )
            // Soft shadow and Wide shadow write two variables at once through setVars. Thin and
            // Thick set only the size, leaving blur at its 0px fallback.
            dropdown(
                "$name style",
                listOf(
                    "Thin" to setVar("$part-size", "1px"),
                    "Thick" to setVar("$part-size", "3px"),
                    "Soft shadow" to setVars("$part-size" to "2px", "$part-blur" to "4px"),
                    "Wide shadow" to setVars("$part-size" to "3px", "$part-blur" to "10px"),
                ),
            )
        }

        /**
         * A gradient: a checkbox with its start and end colors, an optional
         * middle color, and a direction dropdown kept apart from the colors.
         */
        fun gradient(
            name: String,
            variable: String,
            color1: String,
            color2: String,
            middle: Boolean = false,
            accent: Boolean = true,
        ) {
            // The gradient's parts live under the variable's own name, so two
            // gradients can never wire each other's colors.
            val part = "--gn-custom-${variable.removePrefix("--gn-")}"
            // The stops fall back to start then end, and the middle-color checkbox supplies
            // $part-stops to insert a third. Every shape below embeds this same string, so the
            // middle color applies to any direction.
            val stops = "var($part-stops, var($part-1), var($part-2))"
            // When checked, the variable takes $part-shape, or a 180deg linear gradient while the
            // direction dropdown sits at its default.
            checkbox(
                name,
                setVar(variable, "var($part-shape, linear-gradient(180deg, $stops))"),
                listOf(colorComponent("$part-1", color1, "Start"), colorComponent("$part-2", color2, "End")),
            )
            // Only gradients built with middle = true get this checkbox, and its picker starts at
            // the start color.
            if (middle) {
                checkbox(
                    "$name middle color",
                    setVar("$part-stops", "var($part-1), var($part-m), var($part-2)"),
                    listOf(colorComponent("$part-m", color1)),
                )
            }
            // Direction and shape choices in one list.
            val shapes = listOf(
                "Bottom to top" to "linear-gradient(0deg, $stops)",
                "Left to right" to "linear-gradient(90deg, $stops)",
                "Right to left" to "linear-gradient(270deg, $stops)",
                "Diagonal" to "linear-gradient(135deg, $stops)",
                "Centered glow" to "radial-gradient(circle at 50% 50%, $stops)",
                "Glow from top" to "radial-gradient(ellipse at 50% 0%, $stops)",
            ) + if (accent) listOf(
                "Glow over gradient" to
                    "radial-gradient(ellipse at 50% 0%, var($part-1), transparent 70%), linear-gradient(180deg, $stops)",
            ) else emptyList()
            // Top to bottom is the default and writes nothing, relying on the 180deg fallback in
            // the checkbox rule. The other options set $part-shape. With accent, one more option
            // layers a radial glow of the start color, fading to transparent at 70%, over the
            // plain gradient.
            put(
                "$name direction",
                choice(
                    "dropdown", "Top to bottom",
                    listOf("Top to bottom" to obj()) +
                        shapes.map { (label, shape) -> label to setVar("$part-shape", shape) },
                ),
            )
        }

        // Adds the same seven controls per bar, all named after label and writing variables under
        // prefix. For "Top bar" on --gn-header this includes "Top bar gradient" on
        // --gn-header-fill. Labels must differ between bars, or put throws.
        fun bar(label: String, prefix: String, base: String) {
            color("$label color", prefix, base)
            gradient("$label gradient", "$prefix-fill", base, "#182030")
            // Border and glow share a default color. The border falls back to 1px and the glow to
            // 8px while their size dropdowns stay at Default.
            line("$label line", "$label line width", "$prefix-border", "#4fc3f7", 1, WIDTHS.map { "$it px" to it })
            line("$label glow", "$label glow size", "$prefix-glow", "#4fc3f7", 8, listOf("Small" to 4, "Large" to 16, "Huge" to 24))
            // The bar blur dropdown has no None entry; its Default option writes nothing.
            lengths("$label blur", "$prefix-blur", BLURS)
            color("$label text color", "$prefix-text", "#e8edf5")
            // Bar heights are written as bare numbers with no unit.
            values("$label height", "$prefix-height", BAR_HEIGHTS)
        }

        // --- build ---

        section = "Colors"
        // Each color call adds a checkbox. The hex string is only the picker's starting value,
        // because an unchecked box writes nothing.
        color("Background color", "--gn-background", "#10141c")
        color("Panel color", "--gn-surface", "#182030")
        color("Raised panel color", "--gn-surface-variant", "#222c40")
        color("Accent color", "--gn-primary", "#4fc3f7")
        color("Text on accent color", "--gn-on-primary", "#000000")
        // The accent gradient gets a middle-color checkbox but not the glow-over option.
        gradient("Accent gradient", "--gn-accent-gradient", "#4fc3f7", "#7e57c2", middle = true, accent = false)
        color("Outline color", "--gn-outline", "#3a4660")
        color("Bar color", "--gn-bar", "#0b0f17")
        color("Tile color", "--gn-card", "#222c40")

        section = "Text"
        // A single font picker writing --gn-font. The checkbox's Yes rule is empty, so only the
        // picker writes a value.
        checkbox("Font", components = listOf(component("Font file", "font-picker", "--gn-font", "")))
        color("Text color", "--gn-text", "#e8edf5")
        color("Secondary text color", "--gn-text-muted", "#9aa6b8")
        color("Heading color", "--gn-heading", "#4fc3f7")
        color("Subtitle color", "--gn-subtitle", "#9aa6b8")
        line("Text glow", "Text glow size", "--gn-text-glow", "#4fc3f7", 4, listOf("Small" to 2, "Large" to 8))
        values("Title alignment", "--gn-title-align", listOf("Left" to "start", "Center" to "center"))
        stroke("Title outline", "--gn-title-stroke")
        stroke("Subtitle outline", "--gn-subtitle-stroke")
        // Text sizes are bare numbers with no unit, unlike the px values that lengths produces.
        values("Text size", "--gn-text-size", listOf("Small" to "0.9", "Large" to "1.1", "Extra large" to "1.2"))
        values("Game title size", "--gn-title-size", listOf("Small" to "0.9", "Large" to "1.15", "Extra large" to "1.3"))
        values("Footer text size", "--gn-footer-text-size", listOf("Small" to "0.85", "Large" to "1.15"))
        values("Heading weight", "--gn-heading-weight", listOf("Light" to "300", "Regular" to "400", "Bold" to "700", "Black" to "900"))
        values("Selected item weight", "--gn-selected-weight", listOf("Regular" to "400", "Bold" to "700", "Black" to "900"))
        values("Letter spacing", "--gn-letter-spacing", listOf("Tight" to "-0.02em", "Wide" to "0.05em", "Extra wide" to "0.1em"))
        // These checkboxes write the word uppercase, whereas flag writes 1.
        checkbox("Uppercase headings", setVar("--gn-heading-case", "uppercase"))
        checkbox("Uppercase tab labels", setVar("--gn-tab-case", "uppercase"))
        checkbox("Uppercase footer labels", setVar("--gn-footer-case", "uppercase"))
        checkbox("Uppercase all text", setVar("--gn-text-case", "uppercase"))

        section = "Top bar"
        // Top bar and Footer differ only in label and prefix, and both start from the same base
        // color.
        bar("Top bar", "--gn-header", "#0b0f17")

        section = "Footer"
        bar("Footer", "--gn-footer", "#0b0f17")
        flag("Hide button hints", "--gn-hide-footer-hints")
        flag("Dark button glyphs", "--gn-footer-glyph-invert")

        section = "Controls"
        color("Button color", "--gn-button", "#2a3448")
        color("Button text color", "--gn-on-button", "#e8edf5")
        gradient("Button gradient", "--gn-button-fill", "#2a3448", "#182030")
        color("Focused button color", "--gn-button-focus", "#4fc3f7")
        color("Focused button text color", "--gn-on-button-focus", "#000000")
        color("Selected tab color", "--gn-tab", "#4fc3f7")
        color("Selected tab text color", "--gn-on-tab", "#000000")
        // The underline falls back to 2px while its width dropdown sits at Default.
        line("Button underline", "Button underline width", "--gn-button-underline", "#4fc3f7", 2, WIDTHS.map { "$it px" to it })
        color("Toggle color", "--gn-toggle", "#4fc3f7")
        gradient("Switch on gradient", "--gn-toggle-on", "#4fc3f7", "#7e57c2")
        color("Switch off color", "--gn-toggle-off", "#3a4660")
        color("Switch handle on color", "--gn-thumb-on", "#ffffff")
        color("Switch handle off color", "--gn-thumb-off", "#9aa6b8")
        color("Slider track color", "--gn-slider-track", "#3a4660")
        color("Slider handle color", "--gn-slider-thumb", "#ffffff")
        // SLIDES values are cycle times, so Fast writes the shortest one, 4s.
        values("Accent gradient animation", "--gn-fill-slide", SLIDES)

        section = "Focus"
        color("Focus color", "--gn-focus", "#4fc3f7")
        // Unlike the bar blur lists, these include a None option that writes 0px.
        lengths("Focus glow", "--gn-focus-glow", listOf("None" to 0, "Small" to 4, "Medium" to 8, "Large" to 16))
        lengths("Focus ring width", "--gn-focus-ring", listOf("None" to 0) + WIDTHS.map { "$it px" to it })
        color("Focus ring color", "--gn-focus-ring-color", "#4fc3f7")
        color("Focused item color", "--gn-focus-fill", "#4fc3f7")
        color("Focused item text color", "--gn-on-focus-fill", "#000000")
        // Built by hand rather than with gradient. It is a fixed 90deg two-color gradient with no
        // direction dropdown or middle color, and its parts live under this name.
        val underline = "--gn-custom-focus-underline"
        checkbox(
            "Focus underline",
            setVar("--gn-focus-underline", "linear-gradient(90deg, var($underline-1), var($underline-2))"),
            listOf(colorComponent("$underline-1", "#4fc3f7", "Start"), colorComponent("$underline-2", "#7e57c2", "End")),
        )
        lengths("Focus underline height", "--gn-focus-underline-height", WIDTHS.map { "$it px" to it })
        flag("Pulsing focus ring", "--gn-focus-blink")
        values("Focus underline animation", "--gn-focus-underline-slide", SLIDES)

        section = "Menus and panels"
        color("Menu color", "--gn-menu", "#182030")
        color("Menu text color", "--gn-on-menu", "#e8edf5")
        gradient("Menu gradient", "--gn-menu-fill", "#182030", "#10141c")
        values("Menu opacity", "--gn-menu-opacity", OPACITIES)
        lengths("Menu blur", "--gn-menu-blur", BLURS)
        // RADII labels are bare numbers, so "8" writes 8px.
        lengths("Menu corner radius", "--gn-menu-radius", RADII.map { it to it.toInt() })
        line("Menu border", "Menu border width", "--gn-menu-border", "#4fc3f7", 1, WIDTHS.map { "$it px" to it })
        lengths("Menu glow", "--gn-menu-glow", listOf("Small" to 6, "Medium" to 12, "Large" to 24))
        color("Focused menu item color", "--gn-menu-focus", "#4fc3f7")
        color("Focused menu item text color", "--gn-on-menu-focus", "#000000")
        values("Panel opacity", "--gn-panel-opacity", OPACITIES)
        gradient("Panel gradient", "--gn-panel-fill", "#182030", "#10141c")
        lengths("Panel blur", "--gn-blur", BLURS)
        values("Panel gradient animation", "--gn-panel-slide", SLIDES)

        section = "Background"
        checkbox(
            "Background image",
            components = listOf(component("Image", "image-picker", "--gn-background-image", "")),
        )
        gradient("Background gradient", "--gn-background-gradient", "#10141c", "#1f2a44", middle = true, accent = false)
        values("Game artwork opacity", "--gn-hero-opacity", OPACITIES)
        lengths("Game artwork blur", "--gn-hero-blur", listOf("None" to 0) + BLURS)
        values("Game artwork saturation", "--gn-hero-saturation", listOf("Gray" to "0", "Muted" to "0.5", "Full color" to "1"))
        values("Game artwork darkening", "--gn-hero-overlay", listOf("None" to "0", "Light" to "0.5", "Strong" to "1.5"))
        values("Game artwork bottom fade", "--gn-hero-fade", listOf("None" to "0", "Short" to "0.1", "Long" to "0.3"))

        section = "Layout and shape"
        // Produces the same options that lengths over RADII would, but calls dropdown directly.
        dropdown("Corner radius", RADII.map { it to setVar("--gn-corner-radius", "${it}px") })
        lengths("Tile corner radius", "--gn-card-corner-radius", RADII.map { it to it.toInt() })
        lengths("Icon corner radius", "--gn-icon-corner-radius", RADII.map { it to it.toInt() })
        // Default sits in the middle of the sizes, between Small and Large.
        put(
            "Tile size",
            choice(
                "dropdown", DEFAULT,
                listOf(
                    "Extra small" to setVar("--gn-card-scale", "0.65"),
                    "Small" to setVar("--gn-card-scale", "0.8"),
                    DEFAULT to obj(),
                    "Large" to setVar("--gn-card-scale", "1.25"),
                    "Extra large" to setVar("--gn-card-scale", "1.5"),
                ),
            ),
        )
        // The tilt and turn lists have no 0° entry; the Default option, which writes nothing,
        // comes first instead.
        values("Tile tilt", "--gn-card-tilt", listOf("-6°" to "-6deg", "-3°" to "-3deg", "3°" to "3deg", "6°" to "6deg"))
        values("Tile tilt after focus", "--gn-card-tilt-after", listOf("-6°" to "-6deg", "-3°" to "-3deg", "3°" to "3deg", "6°" to "6deg"))
        values("Tile turn", "--gn-card-turn", listOf("-20°" to "-20deg", "-10°" to "-10deg", "10°" to "10deg", "20°" to "20deg"))
        values("Tile turn after focus", "--gn-card-turn-after", listOf("-20°" to "-20deg", "-10°" to "-10deg", "10°" to "10deg", "20°" to "20deg"))
        // Written in px through lengths; Deep uses the smaller number, 400px.
        lengths("Tile turn depth", "--gn-card-turn-perspective", listOf("Deep" to 400, "Shallow" to 1000))
        flag("Focused tile flat", "--gn-card-focused-flat")
        values(
            "Library layout", "--gn-library-layout",
            listOf("Grid" to "grid", "List" to "list", "Carousel" to "carousel", "Shelf" to "row"),
        )
        // Values are 1 and 0, so the variable reads as a switch, with Default writing neither.
        values("Shelf first tile", "--gn-shelf-wide-first", listOf("Wide" to "1", "Same as the others" to "0"))
        slider(
            "Shelf row placement", "--gn-shelf-row-anchor",
            listOf("Top" to "0", "Upper" to "0.25", "Middle" to "0.5", "Lower" to "0.75", "Bottom" to "1"),
        )
        // -160 to 440 in steps of 40 gives 16 steps, each labelled like "-160 px" and written as
        // "-160px". With Default in front, the slider has 17 positions.
        slider(
            "Shelf row offset", "--gn-shelf-row-offset",
            (-160..440 step 40).map { n -> "$n px" to "${n}px" },
        )
        // -60 to 60 in steps of 10 gives 13 steps, plus Default.
        slider(
            "Shelf title offset", "--gn-shelf-title-offset",
            (-60..60 step 10).map { n -> "$n px" to "${n}px" },
        )
        flag("Hide shelf title", "--gn-shelf-hide-title")
        flag("Hide shelf play time", "--gn-shelf-hide-subtitle")
        values("Game artwork height", "--gn-hero-scale", listOf("Short" to "0.75", "Tall" to "1.25", "Extra tall" to "1.5"))
        flag("Hide badges", "--gn-hide-badges")

        section = "Covers"
        values("Cover brightness", "--gn-card-rest-brightness", listOf("Darker" to "0.6", "Dark" to "0.8", "Bright" to "1.2"))
        values("Cover saturation", "--gn-card-rest-saturation", listOf("Gray" to "0", "Muted" to "0.5", "Vivid" to "1.5"))
        values("Focused cover size", "--gn-card-focused-scale", listOf("Large" to "1.1", "Extra large" to "1.2"))
        values("Focused cover lift", "--gn-card-focus-pop", listOf("None" to "1", "Large" to "1.1"))
        values("Focused wide cover lift", "--gn-card-focus-pop-wide", listOf("None" to "1", "Large" to "1.05"))
        // Each frame call adds five controls, so these two add ten. Their names differ only by the
        // word Wide, which keeps them clear of the duplicate check.
        frame("Cover frame", "--gn-tile-frame")
        frame("Wide cover frame", "--gn-tile-frame-wide")
        values("Cover reflection", "--gn-cover-reflection", listOf("Faint" to "0.15", "Soft" to "0.3", "Strong" to "0.6"))
        values("Focused cover reflection", "--gn-cover-reflection-focused", listOf("Faint" to "0.15", "Soft" to "0.3", "Strong" to "0.6"))
        values("Cover reflection length", "--gn-cover-reflection-fade", listOf("Short" to "0.25", "Half" to "0.5", "Full" to "1"))
        lengths("Cover reflection blur", "--gn-cover-reflection-blur", listOf("None" to 0, "Light" to 2, "Strong" to 6))
        lengths("Cover reflection gap", "--gn-cover-reflection-gap", listOf("None" to 0, "Small" to 2, "Large" to 8))

        section = "Home artwork"
        images("Home artwork image", "Image" to "--gn-hero-image")
        flag("Repeat home artwork image", "--gn-hero-image-tile")
        values("Home artwork image size", "--gn-hero-image-scale", listOf("50%" to "0.5", "150%" to "1.5", "200%" to "2"))
        values("Home artwork height", "--gn-hero-height", listOf("Half" to "0.5", "Two thirds" to "0.67", "Three quarters" to "0.75"))

        section = "Library grid"
        // 3..8 gives six options whose label and value are the same digit.
        values("Grid columns", "--gn-grid-columns", (3..8).map { n -> "$n" to "$n" })
        values("Grid tile shape", "--gn-grid-tile-aspect", listOf("Tall" to "0.67", "Square" to "1", "Wide" to "1.5"))
        values("Uninstalled cover saturation", "--gn-uninstalled-saturation", listOf("Gray" to "0", "Muted" to "0.5"))
        values("Uninstalled cover opacity", "--gn-uninstalled-opacity", listOf("50%" to "0.5", "75%" to "0.75"))
        flag("Hide tab counts", "--gn-hide-tab-counts")

        // Assembles the top-level theme object. manifest_version is the only numeric field; the
        // others are strings or objects. toString produces compact JSON with patches in script
        // order.
        val json = JsonObject(
            linkedMapOf(
                "name" to str(NAME),
                "author" to str("JalmeTra"),
                "version" to str(VERSION),
                "description" to str("Pick your own colors and layout."),
                "manifest_version" to JsonPrimitive(9),
                "target" to str("System-Wide"),
                "inject" to obj(),
                "patches" to JsonObject(patches),
            ),
        ).toString()
        // sections holds exactly the names in patches, because put writes both maps.
        return Built(json, sections)
    }

    // --- renames ---

    /** Applies every renamed word, in order, to a saved name. */
    fun currentName(name: String) = RENAMED_WORDS.fold(name) { n, (old, new) -> n.replace(old, new) }

    /**
     * Renames saved keys (and, for choices, saved values) of this theme to their
     * current names. A key already saved under the new name keeps its value.
     * Only this theme's saved entries are touched. Returns whether any map changed.
     */
    fun migrateSaved(
        id: String,
        choices: MutableMap<String, String>,
        colors: MutableMap<String, String>,
        images: MutableMap<String, String>,
        fonts: MutableMap<String, String>,
    ): Boolean {
        // Saved data for any other theme id is returned untouched, with false.
        if (id != ID) return false
        var moved = false
        // The call sits on the left of ||, so every map is migrated. With moved on the left, an
        // earlier true would skip the remaining maps.
        moved = migrateKeys(choices, isPatch = true) || moved
        // Only choices have their values renamed. Colors, images and fonts keep their saved values
        // and change only their keys.
        moved = migrateKeys(colors, isPatch = false) || moved
        moved = migrateKeys(images, isPatch = false) || moved
        moved = migrateKeys(fonts, isPatch = false) || moved
        return moved
    }

    /** Renames keys (and, for patch choices, their values) in place. */
    private fun migrateKeys(map: MutableMap<String, String>, isPatch: Boolean): Boolean {
        // Entries are copied in their original order into a fresh map, so the input map is never
        // modified while it is being iterated.
        var moved = false
        val rebuilt = LinkedHashMap<String, String>()
        for ((key, value) in map) {
            // currentName applies replacements in order and case-sensitively. "Centred" must come
            // before "Centre", or "Centred" would become "Centerd". "colour" and "Colour" need
            // separate entries for the same reason.
            val newKey = currentName(key)
            // For choices the value also goes through currentName, so a saved "Centre" becomes
            // "Center".
            val newValue = if (isPatch) currentName(value) else value
            // Entries with nothing to rename are copied as they are.
            if (newKey == key && newValue == value) { rebuilt[key] = value; continue }
            // Set before the skip below, so dropping an old key also counts as a change.
            moved = true
            // A key already saved under the new name outranks the old one.
            if (newKey != key && newKey in map) continue
            // If only the value changed, the key stays and takes the new value. Two old keys
            // renamed to the same absent new key both arrive here; the later value wins, in the
            // first one's position.
            rebuilt[newKey] = newValue
        }
        // Written back only when something changed, so the caller's map object keeps its identity.
        if (moved) { map.clear(); map.putAll(rebuilt) }
        return moved
    }
}
