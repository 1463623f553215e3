/*
 * Stores and reads rows of the steam_unlocked_branch table, each holding an app id, a branch name
 * and a password, through a Room database. Every method runs its SQL inside performSuspending,
 * which lends a connection for the block. The query passes read-only true, while insert and both
 * deletes pass false and ask for a transaction. Insert uses an adapter whose statement text and
 * binding are set once in init, whereas the other methods prepare a statement on each call.
 */
package app.jalmetra.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import app.jalmetra.data.SteamUnlockedBranch

import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class SteamUnlockedBranchDao_Impl(
    __db: RoomDatabase,
) : SteamUnlockedBranchDao {
    private val __db: RoomDatabase

    private val __insertAdapterOfSteamUnlockedBranch: EntityInsertAdapter<SteamUnlockedBranch>
    init {
        this.__db = __db
        this.__insertAdapterOfSteamUnlockedBranch = object : EntityInsertAdapter<SteamUnlockedBranch>() {
            // OR REPLACE makes a row that breaks a unique constraint overwrite the existing row
            // instead of raising an error.
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `steam_unlocked_branch` (`appId`,`branchName`,`password`) VALUES (?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: SteamUnlockedBranch) {
                // Placeholders are numbered from 1 in the column order of the INSERT; the Int app
                // id is widened because SQLite binds integers as Long.
                statement.bindLong(1, entity.appId.toLong())
                statement.bindText(2, entity.branchName)
                statement.bindText(3, entity.password)
            }
        }
    }

    public override suspend fun insert(branch: SteamUnlockedBranch): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfSteamUnlockedBranch.insert(_connection, branch)
    }

    public override suspend fun getSteamUnlockedBranches(appId: Int): List<SteamUnlockedBranch> {
        val _sql: String = "SELECT * FROM steam_unlocked_branch WHERE appId = ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, appId.toLong())
                // Column positions are looked up by name before stepping, so the column order of
                // SELECT * does not matter, and a missing column throws.
                val _columnIndexOfAppId: Int = getColumnIndexOrThrow(_stmt, "appId")
                val _columnIndexOfBranchName: Int = getColumnIndexOrThrow(_stmt, "branchName")
                val _columnIndexOfPassword: Int = getColumnIndexOrThrow(_stmt, "password")
                val _result: MutableList<SteamUnlockedBranch> = mutableListOf()
                // Each step moves to the next row and returns false once none remain, so an app id
                // with no rows gives an empty list.
                while (_stmt.step()) {
                    val _item: SteamUnlockedBranch
                    val _tmpAppId: Int
                    _tmpAppId = _stmt.getLong(_columnIndexOfAppId).toInt()
                    val _tmpBranchName: String
                    _tmpBranchName = _stmt.getText(_columnIndexOfBranchName)
                    val _tmpPassword: String
                    _tmpPassword = _stmt.getText(_columnIndexOfPassword)
                    _item = SteamUnlockedBranch(_tmpAppId,_tmpBranchName,_tmpPassword)
                    _result.add(_item)
                }
                _result
            } finally {
                // Closing in finally frees the prepared statement even when binding or reading
                // throws.
                _stmt.close()
            }
        }
    }

    public override suspend fun delete(appId: Int, branchName: String) {
        val _sql: String = "DELETE FROM steam_unlocked_branch WHERE appId = ? AND branchName = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, appId.toLong())
                _argIndex = 2
                _stmt.bindText(_argIndex, branchName)
                // One step runs the delete; if no row matches both values, nothing is removed and
                // no error is raised.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    public override suspend fun deleteAll() {
        val _sql: String = "DELETE FROM steam_unlocked_branch"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // With no WHERE clause, this one step removes every row in the table.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    public companion object {
        /**
         * The list is empty because every column maps directly to an Int or a String.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
