package app.jalmetra.service.ubisoft

/**
 * One remote cloud save slot.
 */
data class UbisoftCloudSlot(
    val id: Int,
    val filename: String,
    val hash: String,
    val size: Long,
    val lastModified: String?,
)
