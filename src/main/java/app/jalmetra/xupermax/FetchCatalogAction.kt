/*
 * No-argument callback that starts the activity's catalog fetch each time it runs.
 */
package app.jalmetra.xupermax

internal class FetchCatalogAction(private val activity: ImportActivity) : () -> Unit {
    override fun invoke() {
        activity.fetchCatalog()
    }
}
