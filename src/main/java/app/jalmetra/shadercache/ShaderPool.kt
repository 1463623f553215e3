package app.jalmetra.shadercache

/**
 * A shared shader pool: one pair of store files per (game, driver layer).
 */
data class ShaderPool(val game: String, val layer: String) {
    /** Pool file name: game and layer joined by '-', unsafe characters replaced by '_'. */
    val fileName: String get() = "$game-$layer".replace(UNSAFE_FILE_CHARS, "_")

    companion object {
        private val UNSAFE_FILE_CHARS = Regex("[^A-Za-z0-9._-]")
        private val LAYER_FILE_SUFFIX = Regex("(?:dxvk|vkd3d)-\\d+\\.\\d.*")

        // Same replacement as fileName, so names match what was written to disk.
        private fun safeName(game: String): String = game.replace(UNSAFE_FILE_CHARS, "_")

        /** True when [fileName] is the game pool file or its per-layer variant. */
        fun isFileOf(game: String, fileName: String): Boolean {
            val safe = safeName(game)
            // Plain game pool with any extension, e.g. "My_Game.foz", ".json" or ".foz.part".
            if (fileName.startsWith("$safe.")) return true
            // removePrefix returns the name unchanged when the prefix is absent, so the inequality
            // checks that the prefix was there. "My_Game-dxvk-2.3.foz" gives "dxvk-2.3.foz", which
            // matches.
            val layerPart = fileName.removePrefix("$safe-")
            return layerPart != fileName && LAYER_FILE_SUFFIX.matches(layerPart)
        }
    }
}
