package app.jalmetra.mods

/** Path, directory flag and size of one mod archive entry. */
data class ModArchiveEntry(
    val path: String,
    val directory: Boolean,
    val sizeBytes: Long,
)
