package app.jalmetra.html5.savesync

import android.content.Context
import java.io.File

/** Drops the crash reports the WebView's renderer leaves in the app's cache (`WebView/Crashpad`), which nothing here uploads. */
object Html5CrashpadCleanup {
    fun wipe(context: Context) {
        File(context.cacheDir, "WebView/Crashpad").listFiles()?.forEach { it.deleteRecursively() }
    }
}
