/*
 * Index-based key lookup that returns the key of the item at that index.
 */
package app.jalmetra.ui.component.dialog

private class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
