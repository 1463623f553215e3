/*
 * Groups a stylesheet's rules, keyframe blocks, font-face declaration lists, import strings and a
 * nested-rule count.
 */
package app.jalmetra.theme

data class CssSheet(
    val rules: List<CssRule>,
    val keyframes: List<CssKeyframes>,
    val fontFaces: List<List<CssDecl>>,
    val imports: List<String>,
    val nestedRules: Int,
)
