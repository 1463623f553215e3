/*
 * Turns a ModInstall into a plain UPDATE of the mod_install row selected by installId. bind fills
 * indexes 1 to 19 with the entity's fields in SET order and index 20 with installId for the WHERE
 * clause. The statement has no conflict clause, so SQLite falls back to its default ABORT, and a
 * constraint failure behaves the same as in the explicit UPDATE OR ABORT variant. If no row
 * matches, nothing changes.
 */
package app.jalmetra.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

import app.jalmetra.data.ModInstall

class ModInstallUpdateAdapter : EntityDeleteOrUpdateAdapter<ModInstall>() {
    /**
     * install_id appears in SET and in WHERE; both receive installId, so the row's key stays the
     * same.
     */
    protected override fun createQuery(): String = "UPDATE `mod_install` SET `install_id` = ?,`app_id` = ?,`source` = ?,`nexus_game_domain` = ?,`nexus_mod_id` = ?,`nexus_file_id` = ?,`mod_name` = ?,`file_name` = ?,`version` = ?,`size_bytes` = ?,`archive_path` = ?,`extracted_path` = ?,`enabled` = ?,`status` = ?,`created_at` = ?,`updated_at` = ?,`downloaded_at` = ?,`metadata_json` = ?,`archive_sha256` = ? WHERE `install_id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: ModInstall) {
        statement.bindText(1, entity.installId)
        statement.bindText(2, entity.appId)
        statement.bindText(3, entity.source)
        val _tmpNexusGameDomain = entity.nexusGameDomain
        // A null nexusGameDomain is stored as SQL NULL rather than as text.
        if (_tmpNexusGameDomain == null) {
            statement.bindNull(4)
        } else {
            statement.bindText(4, _tmpNexusGameDomain)
        }
        val _tmpNexusModId = entity.nexusModId
        if (_tmpNexusModId == null) {
            statement.bindNull(5)
        } else {
            // The nexus ids are widened with toLong because bindLong takes only Long.
            statement.bindLong(5, _tmpNexusModId.toLong())
        }
        val _tmpNexusFileId = entity.nexusFileId
        if (_tmpNexusFileId == null) {
            statement.bindNull(6)
        } else {
            statement.bindLong(6, _tmpNexusFileId.toLong())
        }
        statement.bindText(7, entity.modName)
        statement.bindText(8, entity.fileName)
        statement.bindText(9, entity.version)
        statement.bindLong(10, entity.sizeBytes)
        statement.bindText(11, entity.archivePath)
        statement.bindText(12, entity.extractedPath)
        // Stores enabled as the integer 1 for true or 0 for false.
        val _tmp = if (entity.enabled) 1L else 0L
        statement.bindLong(13, _tmp)
        statement.bindText(14, entity.status)
        statement.bindLong(15, entity.createdAt)
        statement.bindLong(16, entity.updatedAt)
        statement.bindLong(17, entity.downloadedAt)
        statement.bindText(18, entity.metadataJson)
        statement.bindText(19, entity.archiveSha256)
        // Index 20 is the WHERE placeholder and must be bound last to match its position in the
        // SQL.
        statement.bindText(20, entity.installId)
    }
}
