/*
 * Records a profile's enabled flag and priority for one install in mod_profile_install_state.
 * INSERT OR REPLACE means that writing again a row that conflicts on a uniqueness constraint
 * deletes the old row and stores the new values.
 */
package app.jalmetra.db.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import app.jalmetra.data.ModProfileInstallState

class ModProfileInstallStateInsertAdapter : EntityInsertAdapter<ModProfileInstallState>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `mod_profile_install_state` (`profile_id`,`install_id`,`app_id`,`enabled`,`priority`,`updated_at`) VALUES (?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ModProfileInstallState) {
        statement.bindText(1, entity.profileId)
        statement.bindText(2, entity.installId)
        statement.bindText(3, entity.appId)
        // Stores enabled as 1 for true and 0 for false.
        val _tmp = if (entity.enabled) 1L else 0L
        statement.bindLong(4, _tmp)
        // priority is widened from Int with toLong; a priority of 3 is stored as the integer 3.
        statement.bindLong(5, entity.priority.toLong())
        statement.bindLong(6, entity.updatedAt)
    }
}
