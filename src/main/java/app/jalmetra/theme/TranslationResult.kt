package app.jalmetra.theme

/** Result of translating a theme into a [ThemeSpec]. */
data class TranslationResult(
    val spec: ThemeSpec,
    val totalRules: Int,
    val appliedRules: Int,
    val defaultLayout: String? = null,
)
