package app.jalmetra.utils

import java.io.File

/** File helpers for the payloads the app installs under its files folder. */
object AssetUtils {
    /** Removes [dir] and all below it; a missing folder is left as it is. */
    fun deleteTree(dir: File) {
        dir.deleteRecursively()
    }
}
