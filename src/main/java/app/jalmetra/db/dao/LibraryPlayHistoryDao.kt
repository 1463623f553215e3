package app.jalmetra.db.dao

import androidx.room.Dao

@Dao
interface LibraryPlayHistoryDao
