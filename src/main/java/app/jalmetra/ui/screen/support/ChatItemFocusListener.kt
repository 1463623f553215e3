/*
 * Focus-change callback that writes one chat item's key into shared state whenever that item gains
 * focus.
 */
package app.jalmetra.ui.screen.support

internal class ChatItemFocusListener(
    private val item: ChatItem,
    private val focusedKey: androidx.compose.runtime.MutableState<String?>,
) : (androidx.compose.ui.focus.FocusState) -> Unit {
    /**
     * Losing focus never clears the key, so it keeps naming the last item that held focus.
     */
    override fun invoke(state: androidx.compose.ui.focus.FocusState) {
        // Record which chat item holds focus.
        if (state.hasFocus) focusedKey.value = item.key
    }
}
