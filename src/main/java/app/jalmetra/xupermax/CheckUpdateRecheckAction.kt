/*
 * No-argument callback that reruns the activity's update check when invoked.
 */
package app.jalmetra.xupermax

internal class CheckUpdateRecheckAction(private val activity: ImportActivity) : () -> Unit {
    override fun invoke() {
        activity.checkUpdate()
    }
}
