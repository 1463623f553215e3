package app.jalmetra.ui.screen.library.appscreen

import androidx.compose.runtime.MutableState
import app.jalmetra.utils.GameMetadataManager
import java.io.File

private fun loadReleaseDate(gameFolderPath: String?, releaseDate: MutableState<Long>) {
    gameFolderPath?.let {
        val file = File(it)
        val gameMetadata = GameMetadataManager.read(file)
        // A null metadata result stores 0, while a null path leaves the earlier value untouched.
        releaseDate.value = gameMetadata?.releaseDate ?: 0L
    }
}
