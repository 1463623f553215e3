/*
 * Measures a folder's total size on the IO dispatcher and stores it, formatted, in a Compose state
 * string.
 */
package app.jalmetra.ui.screen.library.appscreen

import androidx.compose.runtime.MutableState
import app.jalmetra.utils.StorageUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadSizeOnDisk(gameFolderPath: String?, sizeOnDisk: MutableState<String>) {
    // A null path does nothing, so the state keeps its previous value.
    gameFolderPath?.let {
        withContext(Dispatchers.IO) {
            // If measuring or formatting throws, the error is swallowed and the displayed size
            // stays as it was.
            try {
                val sizeBytes = StorageUtils.getFolderSize(it)
                try {
                    sizeOnDisk.value = StorageUtils.formatBinarySize(sizeBytes)
                } catch (e: Exception) {
                    // Ignore
                }
            } catch (e: Exception) {
                // Ignore
            }
        }
    }
}
