package app.jalmetra.service.epic

import android.content.Context
import java.io.File

/** Epic's sign-in client, and where Epic games go. */
object EpicConstants {
    /** The OAuth client whose sign-in page redirects to [EPIC_REDIRECT_URI] with a code. */
    const val EPIC_CLIENT_ID = "YOUR_EPIC_CLIENT_ID"
    const val EPIC_CLIENT_SECRET = "YOUR_EPIC_CLIENT_SECRET"
    const val EPIC_REDIRECT_URI = "https://localhost/launcher/authorized"

    /** The default install folder of the game [appName]. */
    fun getGameInstallPath(context: Context, appName: String): String =
        File(File(context.filesDir, "Epic Games"), appName).path
}
