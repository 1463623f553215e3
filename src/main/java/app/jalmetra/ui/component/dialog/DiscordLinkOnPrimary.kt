package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.MutableState

/**
 * Runs [onOpenHere]; shows the "No browser?" hint when it reports failure.
 * [opening] is always cleared afterwards.
 */
internal suspend fun discordLinkDialogOnPrimary(
    onOpenHere: suspend () -> Boolean,
    noBrowser: MutableState<Boolean>,
    opening: MutableState<Boolean>,
) {
    try {
        val ok = onOpenHere()
        noBrowser.value = !ok
    } finally {
        // In finally so the opening flag clears even if onOpenHere throws; noBrowser then keeps
        // its old value.
        opening.value = false
    }
}
