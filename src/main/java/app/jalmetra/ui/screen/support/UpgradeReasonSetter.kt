package app.jalmetra.ui.screen.support

/** Sets the upgrade reason to the given [reason]. */
internal class UpgradeReasonSetter(private val upgradeReason: androidx.compose.runtime.MutableState<String?>) :
    (String) -> Unit {
    override fun invoke(reason: String) {
        // This overwrites any earlier reason and never resets it to null.
        upgradeReason.value = reason
    }
}
