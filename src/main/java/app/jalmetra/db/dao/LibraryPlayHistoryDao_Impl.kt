package app.jalmetra.db.dao

import androidx.room.RoomDatabase
import kotlin.reflect.KClass

/** LibraryPlayHistoryDao declares no query yet, so there is nothing to implement beyond the database it is bound to. */
public class LibraryPlayHistoryDao_Impl(
  private val __db: RoomDatabase,
) : LibraryPlayHistoryDao {
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
