/*
 * Runs the code-cache compile for a container after a session. Any exception it throws is logged
 * as a warning and not passed on to the caller.
 */
package app.jalmetra.utils

import android.content.Context
import com.winlator.container.Container
import com.winlator.xenvironment.components.BionicProgramLauncherComponent
import timber.log.Timber

suspend fun compileCodeCacheAfterSession(
    context: Context,
    container: Container,
    launcher: BionicProgramLauncherComponent?,
) {
    try {
        FexCodeCaches.compileAfterSession(context, container, launcher)
    } catch (e: Exception) {
        // The warning is tagged with the container id so that a failed compile can be traced to
        // its container.
        Timber.tag("FexCodeCache").w(e, "Code cache compile for ${container.id} failed")
    }
}
