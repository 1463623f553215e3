/*
 * Runs the given suspending block directly and adds nothing around it.
 */
package app.jalmetra.ui.screen.settings

private suspend fun runAction(block: suspend () -> Unit) {
    block()
}
