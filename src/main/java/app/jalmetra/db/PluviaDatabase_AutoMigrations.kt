/*
 * Upgrades an older database by building the current schema in a scratch in-memory SQLite database
 * and copying over whatever the target lacks. migrate first reads every table and index definition
 * from the scratch copy, along with each table's columns, and then closes it. In the target, a
 * missing object is created from its stored CREATE statement, and an existing table gets one ALTER
 * TABLE per missing column. Any other object that already exists is left as it is. The subclasses
 * supply only their version numbers.
 */
package app.jalmetra.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.driver.AndroidSQLiteDriver
import androidx.sqlite.execSQL

/**
 * One automatic migration step. None of the steps takes a spec, so each only adds: new tables,
 * new columns (with the defaults the schema gives them) and new indices. A step brings the tables
 * to this version's schema, read from the schema a fresh install creates, so the later steps of a
 * chain find nothing left to add.
 */
internal open class CurrentSchemaMigration(from: Int, to: Int) : Migration(from, to) {
    override fun migrate(connection: SQLiteConnection) {
        // The scratch database lives only in memory, and the finally block closes it even when
        // building the schema throws.
        val current = AndroidSQLiteDriver().open(":memory:")
        val objects: List<List<String>>
        val columns: Map<String, List<Column>>
        try {
            // The table is made here and then filtered out of the query below, so the target's own
            // room_master_table is never compared or altered.
            current.execSQL("CREATE TABLE room_master_table (id INTEGER PRIMARY KEY, identity_hash TEXT)")
            PluviaDatabase_Impl().createCurrentSchema(current)
            // sql IS NOT NULL drops SQLite's automatic indices, which have no statement, and the
            // name filters drop SQLite's internal tables; each row becomes [type, name, table,
            // sql].
            objects = current.rows(
                "SELECT type, name, tbl_name, sql FROM sqlite_master WHERE sql IS NOT NULL " +
                    "AND name NOT LIKE 'sqlite_%' AND name != 'room_master_table' ORDER BY type DESC",
            ) { listOf(it.getText(0), it.getText(1), it.getText(2), it.getText(3)) }
            // Column lists are read now, before the scratch connection closes, and only for
            // tables.
            columns = objects.filter { it[0] == "table" }.associate { (_, name) -> name to current.columnsOf(name) }
        } finally {
            current.close()
        }
        // Tables sort before indices, so an index finds its columns in place.
        for ((type, name, table, sql) in objects) {
            val exists = connection.rows("SELECT 1 FROM sqlite_master WHERE type = ? AND name = ?", type, name) { true }.isNotEmpty()
            when {
                !exists -> connection.execSQL(sql)
                type == "table" -> {
                    // Only column names are compared, so an existing column keeps its type and
                    // default, and a column the current schema lacks stays. For example, if the
                    // current table has `x` TEXT NOT NULL DEFAULT '' and the target lacks it,
                    // exactly one ALTER TABLE ADD COLUMN with that text runs.
                    val have = connection.columnsOf(table).map { it.name }.toSet()
                    columns.getValue(table).filter { it.name !in have }.forEach { c ->
                        connection.execSQL(
                            "ALTER TABLE `$table` ADD COLUMN `${c.name}` ${c.type}" +
                                (if (c.notNull) " NOT NULL" else "") + (c.default?.let { " DEFAULT $it" } ?: ""),
                        )
                    }
                }
            }
        }
    }

    private class Column(val name: String, val type: String, val notNull: Boolean, val default: String?)

    private fun SQLiteConnection.columnsOf(table: String): List<Column> =
        rows("PRAGMA table_info(`$table`)") {
            Column(it.getText(1), it.getText(2), it.getLong(3) != 0L, if (it.isNull(4)) null else it.getText(4))
        }

    /**
     * Binds args as text from position 1, maps every result row with read, and closes the
     * statement even if read throws.
     */
    private fun <T> SQLiteConnection.rows(sql: String, vararg args: String, read: (SQLiteStatement) -> T): List<T> {
        val stmt = prepare(sql)
        try {
            args.forEachIndexed { i, a -> stmt.bindText(i + 1, a) }
            val out = mutableListOf<T>()
            while (stmt.step()) out.add(read(stmt))
            return out
        } finally {
            stmt.close()
        }
    }
}

/**
 * migrate reads neither version number, so each of these steps does the same work.
 */
internal class PluviaDatabase_AutoMigration_8_9_Impl : CurrentSchemaMigration(8, 9)
internal class PluviaDatabase_AutoMigration_9_10_Impl : CurrentSchemaMigration(9, 10)
internal class PluviaDatabase_AutoMigration_10_11_Impl : CurrentSchemaMigration(10, 11)
internal class PluviaDatabase_AutoMigration_11_12_Impl : CurrentSchemaMigration(11, 12)
internal class PluviaDatabase_AutoMigration_12_13_Impl : CurrentSchemaMigration(12, 13)
internal class PluviaDatabase_AutoMigration_13_14_Impl : CurrentSchemaMigration(13, 14)
internal class PluviaDatabase_AutoMigration_14_15_Impl : CurrentSchemaMigration(14, 15)
internal class PluviaDatabase_AutoMigration_15_16_Impl : CurrentSchemaMigration(15, 16)
internal class PluviaDatabase_AutoMigration_17_18_Impl : CurrentSchemaMigration(17, 18)
internal class PluviaDatabase_AutoMigration_18_19_Impl : CurrentSchemaMigration(18, 19)
internal class PluviaDatabase_AutoMigration_19_20_Impl : CurrentSchemaMigration(19, 20)
internal class PluviaDatabase_AutoMigration_20_21_Impl : CurrentSchemaMigration(20, 21)
internal class PluviaDatabase_AutoMigration_21_22_Impl : CurrentSchemaMigration(21, 22)
internal class PluviaDatabase_AutoMigration_22_23_Impl : CurrentSchemaMigration(22, 23)
internal class PluviaDatabase_AutoMigration_25_26_Impl : CurrentSchemaMigration(25, 26)
internal class PluviaDatabase_AutoMigration_27_28_Impl : CurrentSchemaMigration(27, 28)
internal class PluviaDatabase_AutoMigration_29_30_Impl : CurrentSchemaMigration(29, 30)
