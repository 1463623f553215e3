package app.jalmetra.service.ubisoft

/**
 * What is recorded for one synced save file: its content key, the remote hash
 * and its size.
 */
data class UbisoftSyncedSlot(
    val contentKey: String,
    val remoteHash: String,
    val size: Long,
)
