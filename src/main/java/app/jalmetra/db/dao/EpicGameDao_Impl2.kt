package app.jalmetra.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement
import app.jalmetra.data.EpicGame

/** EpicGameDao_Impl's delete adapter: a game's row goes by its primary key alone. */
class EpicGameDao_Impl2 : EntityDeleteOrUpdateAdapter<EpicGame>() {
    protected override fun createQuery(): String = "DELETE FROM `epic_games` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: EpicGame) {
        statement.bindLong(1, entity.id.toLong())
    }
}
