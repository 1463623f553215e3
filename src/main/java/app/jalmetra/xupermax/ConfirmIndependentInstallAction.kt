/*
 * Callback that forwards an IndependentGamePackage to the activity's confirmIndependentInstall.
 */
package app.jalmetra.xupermax

internal class ConfirmIndependentInstallAction(
    private val activity: ImportActivity,
) : (IndependentGamePackage) -> Unit {
    /**
     * Named package_ because package is a Kotlin keyword.
     */
    override fun invoke(package_: IndependentGamePackage) {
        activity.confirmIndependentInstall(package_)
    }
}
