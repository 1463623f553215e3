package app.jalmetra.utils

import app.jalmetra.enums.Marker
import java.io.File

/** The marker files in game install folders. */
object MarkerUtils {
    /** Removes [marker] from [dir]; true when it is gone afterwards. */
    fun removeMarker(dir: String, marker: Marker): Boolean {
        val file = File(dir, marker.fileName)
        return !file.exists() || file.delete()
    }

    /** Removes the markers of what was installed into [dir] besides the game (all but the download's), so an update installs it again. */
    fun clearInstalledPrerequisiteMarkers(dir: String) {
        Marker.entries.filter { it != Marker.DOWNLOAD_IN_PROGRESS_MARKER }.forEach { removeMarker(dir, it) }
    }
}
