package app.jalmetra.workshop

/** A Workshop item the account subscribes to: its file (a URL, or [manifestId] of the game's content), preview and tags (comma-separated). */
data class WorkshopItem(
    val publishedFileId: Long,
    val consumerAppId: Int,
    val title: String,
    val fileSizeBytes: Long,
    val manifestId: Long,
    val timeUpdated: Int,
    val fileUrl: String,
    val fileName: String,
    val previewUrl: String,
    val description: String,
    val tags: String,
)
