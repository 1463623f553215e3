/*
 * Callback forwarding each ImportCore result it receives to the activity's confirmImport.
 */
package app.jalmetra.xupermax

internal class ConfirmImportAction(
    private val activity: ImportActivity,
) : (ImportCore.Result) -> Unit {
    override fun invoke(result: ImportCore.Result) {
        activity.confirmImport(result)
    }
}
