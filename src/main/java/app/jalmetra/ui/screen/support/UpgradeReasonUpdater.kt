/*
 * String callback that stores the given reason in the shared upgrade-reason state and overwrites
 * any earlier value.
 */
package app.jalmetra.ui.screen.support

internal class UpgradeReasonUpdater(private val upgradeReason: androidx.compose.runtime.MutableState<String?>) :
    (String) -> Unit {
    override fun invoke(reason: String) {
        upgradeReason.value = reason
    }
}
