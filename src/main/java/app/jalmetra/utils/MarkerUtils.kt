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
}
