package app.jalmetra.theme

/**
 * An element shown in the theme designer.  Every option carries the
 * manifest [key] it reads/writes and a human [label].
 */
sealed interface ThemeOption {
    /**
     * Every variant carries a key, Section included, so a list of mixed options can be matched
     * against manifest keys without checking the variant first.
     */
    val key: String
    val label: String

    /** A colour selector holding an ARGB value. */
    data class Color(
        override val key: String,
        override val label: String,
        val argb: Int,
        val visible: Boolean = true,
    ) : ThemeOption

    /** An image selector.  [path] is null if unset. */
    data class Image(
        override val key: String,
        override val label: String,
        val path: String?,
        val visible: Boolean = true,
    ) : ThemeOption

    /** A font selector.  [path] is null if unset. */
    data class Font(
        override val key: String,
        override val label: String,
        val path: String?,
        val visible: Boolean = true,
    ) : ThemeOption

    /** A category divider. */
    data class Section(
        override val key: String,
        override val label: String,
    ) : ThemeOption

    /**
     * A selectable choice for a theme field — a dropdown / checkbox /
     * slider depending on [kind], with [values] as the options and [selected] the
     * current one.
     */
    data class Choice(
        override val key: String,
        override val label: String,
        val kind: Kind,
        val values: List<String>,
        val selected: String,
    ) : ThemeOption {
        /**
         * Kind only picks the widget. Values and selected stay strings for every kind, so checkbox
         * and slider states travel as text too.
         */
        enum class Kind { DROPDOWN, CHECKBOX, SLIDER }
    }

}
