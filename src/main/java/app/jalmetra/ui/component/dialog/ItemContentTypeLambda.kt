/*
 * Turns a per-item content-type function into an index-based one over a list.
 */
package app.jalmetra.ui.component.dialog

private class ItemContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
