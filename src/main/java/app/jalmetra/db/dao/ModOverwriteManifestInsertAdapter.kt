/*
 * Inserts a ModOverwriteManifest row with INSERT OR REPLACE. If the new row conflicts with an
 * existing one on a uniqueness constraint, SQLite deletes the existing row and writes this one.
 * bind fills the 11 placeholders in the order of the column list.
 */
package app.jalmetra.db.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import app.jalmetra.data.ModOverwriteManifest

class ModOverwriteManifestInsertAdapter : EntityInsertAdapter<ModOverwriteManifest>() {
    /**
     * nullif(?, 0) turns a manifestId of 0 into NULL, which lets SQLite choose the key if
     * manifest_id is an auto-assigned integer key. A nonzero id such as 7 is kept and replaces any
     * row that already has id 7.
     */
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `mod_overwrite_manifest` (`manifest_id`,`install_id`,`target_path`,`backup_path`,`original_hash`,`original_size`,`original_mtime`,`installed_hash`,`installed_size`,`installed_mtime`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ModOverwriteManifest) {
        // Index 1 receives the raw manifestId; the SQL, not this code, maps 0 to NULL.
        statement.bindLong(1, entity.manifestId)
        statement.bindText(2, entity.installId)
        statement.bindText(3, entity.targetPath)
        statement.bindText(4, entity.backupPath)
        statement.bindText(5, entity.originalHash)
        statement.bindLong(6, entity.originalSize)
        statement.bindLong(7, entity.originalMtime)
        statement.bindText(8, entity.installedHash)
        statement.bindLong(9, entity.installedSize)
        statement.bindLong(10, entity.installedMtime)
        statement.bindLong(11, entity.timestamp)
    }
}
