/*
 * One style rule: its expanded selectors and their parsed declarations.
 */
package app.jalmetra.theme

data class CssRule(val selectors: List<String>, val decls: List<CssDecl>)
