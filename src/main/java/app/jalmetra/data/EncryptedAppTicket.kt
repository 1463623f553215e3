package app.jalmetra.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A Steam encrypted app ticket as the client returned it, with the time it was fetched. */
@Entity(tableName = "encrypted_app_ticket")
data class EncryptedAppTicket(
    @PrimaryKey @ColumnInfo(name = "app_id") val appId: Int,
    @ColumnInfo(name = "result") val result: Int,
    @ColumnInfo(name = "ticket_version_no") val ticketVersionNo: Int,
    @ColumnInfo(name = "crc_encrypted_ticket") val crcEncryptedTicket: Int,
    @ColumnInfo(name = "cb_encrypted_user_data") val cbEncryptedUserData: Int,
    @ColumnInfo(name = "cb_encrypted_app_ownership_ticket") val cbEncryptedAppOwnershipTicket: Int,
    @ColumnInfo(name = "encrypted_ticket") val encryptedTicket: ByteArray,
    @ColumnInfo(name = "timestamp") val timestamp: Long,
)
