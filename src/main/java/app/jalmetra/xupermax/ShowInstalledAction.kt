/*
 * No-argument callback that calls the activity's showInstalled each time it is invoked.
 */
package app.jalmetra.xupermax

internal class ShowInstalledAction(private val activity: ImportActivity) : () -> Unit {
    override fun invoke() {
        activity.showInstalled()
    }
}
