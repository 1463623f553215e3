/*
 * Writes a new mod_install row from a ModInstall using a plain INSERT with 19 placeholders, one
 * for each listed column. bind fills the placeholders in the same order as the column list. There
 * is no conflict clause, so SQLite's default ABORT applies: a row that breaks a uniqueness or NOT
 * NULL constraint makes the statement fail instead of replacing the existing row.
 */
package app.jalmetra.db.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import app.jalmetra.data.ModInstall

class ModInstallInsertAdapter : EntityInsertAdapter<ModInstall>() {
    /**
     * The column list, the count of ? marks and the bind indexes must stay in step; adding a
     * column means adding all three at the same position.
     */
    protected override fun createQuery(): String = "INSERT INTO `mod_install` (`install_id`,`app_id`,`source`,`nexus_game_domain`,`nexus_mod_id`,`nexus_file_id`,`mod_name`,`file_name`,`version`,`size_bytes`,`archive_path`,`extracted_path`,`enabled`,`status`,`created_at`,`updated_at`,`downloaded_at`,`metadata_json`,`archive_sha256`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ModInstall) {
        statement.bindText(1, entity.installId)
        statement.bindText(2, entity.appId)
        statement.bindText(3, entity.source)
        val _tmpNexusGameDomain = entity.nexusGameDomain
        // The three nexus fields are nullable, and each null is written as SQL NULL.
        if (_tmpNexusGameDomain == null) {
            statement.bindNull(4)
        } else {
            statement.bindText(4, _tmpNexusGameDomain)
        }
        val _tmpNexusModId = entity.nexusModId
        if (_tmpNexusModId == null) {
            statement.bindNull(5)
        } else {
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
        // Stores enabled as 1 for true and 0 for false.
        val _tmp = if (entity.enabled) 1L else 0L
        statement.bindLong(13, _tmp)
        statement.bindText(14, entity.status)
        statement.bindLong(15, entity.createdAt)
        statement.bindLong(16, entity.updatedAt)
        statement.bindLong(17, entity.downloadedAt)
        statement.bindText(18, entity.metadataJson)
        // Binding stops at index 19. Unlike the update adapters, there is no WHERE key to bind.
        statement.bindText(19, entity.archiveSha256)
    }
}
