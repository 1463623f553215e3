package app.jalmetra.ui.screen.support

import android.content.Context
import app.jalmetra.utils.PreInstallSteps
import java.io.File

/**
 * Where a game's own files are: its install folder (from the store that installed it, or a custom
 * game's own folder) and the Windows user's home inside the container.
 */
object SupportGameFiles {
    /** The game's install folder ([PreInstallSteps.getGameDir]); null when the store has no install path for it or it is gone. */
    fun installRoot(context: Context, appId: String): File? = PreInstallSteps.getGameDir(appId)?.takeIf { it.isDirectory }

    /** The Windows user's home under a Wine prefix ([wineRoot] is the container's `.wine`). */
    fun wineUserHome(wineRoot: File): File? =
        File(wineRoot, "drive_c/users/xuser").takeIf { it.isDirectory }
}
