package app.jalmetra.service.amazon

import android.content.Context
import java.io.File

object AmazonConstants {
    /** Where Amazon games install, a folder each (made here, so its free space can be read). */
    fun defaultAmazonGamesPath(context: Context): String = File(context.filesDir, "Amazon Games").apply { mkdirs() }.path
}
