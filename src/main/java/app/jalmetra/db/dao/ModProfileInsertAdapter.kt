/*
 * Writes a ModProfile as a new mod_profile row with a plain INSERT of 6 bound values. There is no
 * conflict clause, so a profileId that breaks a uniqueness constraint makes the insert fail
 * instead of replacing the existing row.
 */
package app.jalmetra.db.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import app.jalmetra.data.ModProfile

class ModProfileInsertAdapter : EntityInsertAdapter<ModProfile>() {
    protected override fun createQuery(): String = "INSERT INTO `mod_profile` (`profile_id`,`app_id`,`name`,`active`,`created_at`,`updated_at`) VALUES (?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ModProfile) {
        statement.bindText(1, entity.profileId)
        statement.bindText(2, entity.appId)
        statement.bindText(3, entity.name)
        // Stores active as 1 for true and 0 for false.
        val _tmp = if (entity.active) 1L else 0L
        statement.bindLong(4, _tmp)
        statement.bindLong(5, entity.createdAt)
        statement.bindLong(6, entity.updatedAt)
    }
}
