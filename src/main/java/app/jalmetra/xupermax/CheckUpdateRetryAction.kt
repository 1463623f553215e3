/*
 * Callback that calls the activity's update check each time it is invoked.
 */
package app.jalmetra.xupermax

internal class CheckUpdateRetryAction(private val activity: ImportActivity) : () -> Unit {
    override fun invoke() {
        activity.checkUpdate()
    }
}
