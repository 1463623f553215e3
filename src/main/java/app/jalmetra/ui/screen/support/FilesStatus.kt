/*
 * Closed set of two outcomes, so a when over it can be exhaustive.
 */
package app.jalmetra.ui.screen.support

internal sealed class FilesStatus {
    data object Done : FilesStatus()
    data object Cancelled : FilesStatus()
}
