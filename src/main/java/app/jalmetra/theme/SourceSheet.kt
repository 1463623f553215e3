package app.jalmetra.theme

/**
 * One custom theme source: a sheet IR + its resolvers. `resolveUrl(ref)` maps a
 * `url()` ref to a loadable path; `resolveFont(ref)` maps a font ref to a
 * loadable font path (by default: [resolveUrl], then [ThemeFonts.loadable]).
 */
class SourceSheet(
    val sheet: CssSheet,
    val resolveUrl: (String) -> String?,
    val resolveFont: (String) -> String?,
) {
    /**
     * If resolveUrl returns null, the font resolves to null and ThemeFonts.loadable is never
     * called.
     */
    constructor(sheet: CssSheet, resolveUrl: (String) -> String?) : this(
        sheet,
        resolveUrl,
        { u -> resolveUrl(u)?.let { ThemeFonts.loadable(it, null) } },
    )
}
