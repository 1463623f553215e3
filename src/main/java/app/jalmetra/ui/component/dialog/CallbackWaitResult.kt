/*
 * A callback wait ends with a received value or cancellation, and `out T` with `Nothing` lets
 * Cancelled serve every T.
 */
package app.jalmetra.ui.component.dialog

sealed interface CallbackWaitResult<out T> {
    data class Received<T>(val value: T) : CallbackWaitResult<T>

    data object Cancelled : CallbackWaitResult<Nothing>
}
