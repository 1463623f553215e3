package app.jalmetra.theme

/**
 * Community themes store DTO.
 */
data class StoreTheme(
    val id: String,
    val name: String,
    val author: String? = null,
    val version: String? = null,
    val description: String? = null,
    /**
     * The platform this theme is currently served for. A theme with multiple
     * per-platform builds lists them in [targets].
     */
    val target: String? = null,
    val downloads: Int = 0,
    val previewImageUrl: String? = null,
    val downloadBlobId: String? = null,
    /**
     * The platforms that have a tagged build.
     */
    val targets: List<String> = emptyList(),
)
