/*
 * Content-type function that returns null for any item.
 */
package app.jalmetra.ui.component.dialog

private object DefaultContentTypeLambda : Function1<Any, Nothing?> {
    override fun invoke(it: Any): Nothing? = null
}
