/*
 * Wraps the activity's update check as a no-argument callback value.
 */
package app.jalmetra.xupermax

internal class CheckUpdateAction(private val activity: ImportActivity) : () -> Unit {
    override fun invoke() {
        activity.checkUpdate()
    }
}
