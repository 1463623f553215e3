/*
 * Binds five fixed values into a one-argument function that passes them, with its argument, to
 * ThemeTranslator.Cands.select.
 */
package app.jalmetra.theme

internal class CandsLambda(
    private val key: String,
    private val value: String,
    private val rank: Int,
    private val title: String,
    private val flag: Boolean,
) : (Any?) -> Any? {
    /**
     * A null or non-Cand argument fails the cast with ClassCastException.
     */
    override fun invoke(p1: Any?): Any? = ThemeTranslator.Cands.select(
        key,
        value,
        rank,
        title,
        flag,
        p1 as ThemeTranslator.Cand,
    )
}
