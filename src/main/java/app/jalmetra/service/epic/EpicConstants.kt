package app.jalmetra.service.epic

import android.content.Context
import java.io.File

/** Where Epic games go. */
object EpicConstants {
    /** The default install folder of the game [appName]. */
    fun getGameInstallPath(context: Context, appName: String): String =
        File(File(context.filesDir, "Epic Games"), appName).path
}
