package app.jalmetra.theme

/** An injection entry: an optional [file], an optional [css], and the [tabs] it applies to. */
data class ThemeInject(val file: String?, val css: String?, val tabs: List<String>) {
    /** True if any of its tabs is relevant per [DeckyThemeManifest.isRelevantTab]. */
    val relevant: Boolean get() = tabs.any { DeckyThemeManifest.isRelevantTab(it) }
}
