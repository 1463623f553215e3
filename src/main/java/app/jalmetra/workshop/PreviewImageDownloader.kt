package app.jalmetra.workshop

import java.io.File

/**
 * Downloads a Workshop preview image to disk.
 */
class PreviewImageDownloader(
    private val item: WorkshopItem,
    private val itemDir: File,
) {
    /**
     * Downloads the preview image for the configured item.
     */
    suspend fun download() {
        // Same routine the item downloader runs after counting an item complete.
        WorkshopManager.downloadPreviewImage(item, itemDir)
    }
}
