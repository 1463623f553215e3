/*
 * Updates the mod_profile row whose profile_id equals the entity's profileId. Indexes 1 to 6 fill
 * SET in column order and index 7 fills WHERE. If no row matches, nothing changes, and with no
 * conflict clause a constraint failure aborts the statement.
 */
package app.jalmetra.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

import app.jalmetra.data.ModProfile

class ModProfileUpdateAdapter : EntityDeleteOrUpdateAdapter<ModProfile>() {
    protected override fun createQuery(): String = "UPDATE `mod_profile` SET `profile_id` = ?,`app_id` = ?,`name` = ?,`active` = ?,`created_at` = ?,`updated_at` = ? WHERE `profile_id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: ModProfile) {
        statement.bindText(1, entity.profileId)
        statement.bindText(2, entity.appId)
        statement.bindText(3, entity.name)
        // Stores active as 1 for true and 0 for false.
        val _tmp = if (entity.active) 1L else 0L
        statement.bindLong(4, _tmp)
        statement.bindLong(5, entity.createdAt)
        statement.bindLong(6, entity.updatedAt)
        // Index 7 is the WHERE key. It receives the same profileId as index 1, so the key column
        // is rewritten to its own value.
        statement.bindText(7, entity.profileId)
    }
}
