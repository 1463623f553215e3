/*
 * Records each game file a mod install overwrote, with the path of its backup and the hash, size
 * and modification time of both the original and the installed copy. Rows are deleted by cascade
 * when their ModInstall is deleted.
 */
package app.jalmetra.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** A game file a mod install wrote over: where the original was backed up and both versions' stamps. */
@Entity(
    tableName = "mod_overwrite_manifest",
    foreignKeys = [ForeignKey(ModInstall::class, ["install_id"], ["install_id"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("install_id"), Index("target_path")],
)
/**
 * manifestId 0 makes Room generate the key on insert. The target_path index isn't unique, so one
 * file can have several rows.
 */
data class ModOverwriteManifest(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "manifest_id") val manifestId: Long = 0,
    @ColumnInfo(name = "install_id") val installId: String,
    @ColumnInfo(name = "target_path") val targetPath: String,
    @ColumnInfo(name = "backup_path") val backupPath: String,
    @ColumnInfo(name = "original_hash") val originalHash: String,
    @ColumnInfo(name = "original_size") val originalSize: Long,
    @ColumnInfo(name = "original_mtime") val originalMtime: Long,
    @ColumnInfo(name = "installed_hash") val installedHash: String,
    @ColumnInfo(name = "installed_size") val installedSize: Long,
    @ColumnInfo(name = "installed_mtime") val installedMtime: Long,
    @ColumnInfo(name = "timestamp") val timestamp: Long,
)
