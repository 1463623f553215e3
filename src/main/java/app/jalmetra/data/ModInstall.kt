package app.jalmetra.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One mod imported for a game (from Nexus or a local archive, files or folder): where its files
 * are kept, whether it is enabled and how far its install has got ([status] holds a
 * [ModInstallStatus] name).
 */
@Entity(
    tableName = "mod_install",
    indices = [
        Index("app_id"),
        Index("app_id", "source", "archive_sha256"),
        Index("app_id", "source", "nexus_game_domain", "nexus_mod_id", "nexus_file_id", unique = true),
    ],
)
data class ModInstall(
    @PrimaryKey @ColumnInfo(name = "install_id") val installId: String,
    @ColumnInfo(name = "app_id") val appId: String,
    @ColumnInfo(name = "source") val source: String,
    @ColumnInfo(name = "nexus_game_domain") val nexusGameDomain: String? = null,
    @ColumnInfo(name = "nexus_mod_id") val nexusModId: Int? = null,
    @ColumnInfo(name = "nexus_file_id") val nexusFileId: Int? = null,
    @ColumnInfo(name = "mod_name") val modName: String,
    @ColumnInfo(name = "file_name") val fileName: String,
    @ColumnInfo(name = "version") val version: String,
    @ColumnInfo(name = "size_bytes") val sizeBytes: Long,
    @ColumnInfo(name = "archive_path") val archivePath: String,
    @ColumnInfo(name = "extracted_path") val extractedPath: String,
    @ColumnInfo(name = "enabled") val enabled: Boolean,
    @ColumnInfo(name = "status") val status: String,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    @ColumnInfo(name = "updated_at") val updatedAt: Long = createdAt,
    @ColumnInfo(name = "downloaded_at") val downloadedAt: Long = 0L,
    @ColumnInfo(name = "metadata_json") val metadataJson: String,
    @ColumnInfo(name = "archive_sha256") val archiveSha256: String,
)
