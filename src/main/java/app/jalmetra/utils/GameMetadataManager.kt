package app.jalmetra.utils

import java.io.File
import org.json.JSONObject

/** What a custom game's folder says of the game in its `game_metadata.json`. */
object GameMetadataManager {
    /** [releaseDate] in epoch ms, 0 when unknown. */
    data class GameMetadata(val releaseDate: Long)

    /** The folder's metadata, or null when it has none (or none that reads). */
    fun read(folder: File): GameMetadata? =
        File(folder, "game_metadata.json").takeIf { it.isFile }
            ?.let { runCatching { JSONObject(it.readText()) }.getOrNull() }
            ?.let { GameMetadata(it.optLong("releaseDate")) }
}
