/*
 * Room DAO for epic_games. It offers plain insert, update and delete, many title-ordered reads
 * (some as Flows), a merging upsert keyed by catalog id, and updates that reset install state.
 * Several listings leave out DLC rows and rows whose namespace is 'ue' or one other fixed value.
 * Because upsertPreservingInstallStatus is a transaction, its read of stored rows and its
 * replacing write happen together.
 */
package app.jalmetra.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import app.jalmetra.data.EpicGame
import kotlinx.coroutines.flow.Flow

@Dao
interface EpicGameDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(game: EpicGame)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(games: List<EpicGame>)

    @Delete
    suspend fun delete(game: EpicGame)

    @Update
    suspend fun update(game: EpicGame)

    /**
     * Stores fresh catalog rows, matched to stored ones by catalog id, while keeping the row id and
     * what only this device knows: whether and where the game is installed, its installed version
     * and size, and play time.
     */
    @Transaction
    suspend fun upsertPreservingInstallStatus(games: List<EpicGame>) {
        // Loads every matching stored row in one query and keys it by catalogId; if two stored
        // rows shared a catalog id, the later one would win.
        val stored = getGamesByCatalogIds(games.map { it.catalogId }).associateBy { it.catalogId }
        // insertAll replaces on conflict. Reusing the stored id makes the fresh data overwrite the
        // same row instead of adding a second one.
        insertAll(
            games.map { game ->
                val old = stored[game.catalogId] ?: return@map game
                // Size and version come from the stored row only while it is installed. For
                // example, stored uninstalled with size 0 and fresh size 5000 gives 5000, but
                // stored installed with size 8000 and fresh size 9000 keeps 8000.
                game.copy(
                    id = old.id,
                    isInstalled = old.isInstalled,
                    installPath = old.installPath,
                    installSize = if (old.isInstalled) old.installSize else game.installSize,
                    version = if (old.isInstalled) old.version else game.version,
                    lastPlayed = old.lastPlayed,
                    playTime = old.playTime,
                )
            },
        )
    }

    @Query("SELECT * FROM epic_games WHERE catalog_id IN (:catalogIds)")
    suspend fun getGamesByCatalogIds(catalogIds: List<String>): List<EpicGame>

    @Query("SELECT * FROM epic_games WHERE id = :appId")
    suspend fun getById(appId: Int): EpicGame?

    @Query("SELECT * FROM epic_games WHERE is_installed = 1 AND is_dlc = 0 AND namespace != 'ue' AND namespace != '89efe5924d3d467c839449ab6ab52e7f' ORDER BY title ASC")
    suspend fun getInstalledGames(): List<EpicGame>

    @Query("SELECT * FROM epic_games WHERE id IN (:gameIds)")
    suspend fun getGamesById(gameIds: List<Int>): List<EpicGame>

    @Query("SELECT * FROM epic_games WHERE catalog_id = :catalogId")
    suspend fun getByCatalogId(catalogId: String): EpicGame?

    @Query("SELECT * FROM epic_games WHERE app_name = :appName")
    suspend fun getByAppName(appName: String): EpicGame?

    @Query("SELECT * FROM epic_games WHERE is_dlc = 0 AND namespace != 'ue' AND namespace != '89efe5924d3d467c839449ab6ab52e7f' ORDER BY title ASC")
    fun getAll(): Flow<List<EpicGame>>

    /**
     * Uses the same filter as getAll, but returns a one-shot list instead of a Flow.
     */
    @Query("SELECT * FROM epic_games WHERE is_dlc = 0 AND namespace != 'ue' AND namespace != '89efe5924d3d467c839449ab6ab52e7f' ORDER BY title ASC")
    suspend fun getAllAsList(): List<EpicGame>

    /**
     * The Boolean is bound as 1 or 0.
     */
    @Query("SELECT * FROM epic_games WHERE is_installed = :isInstalled ORDER BY title ASC")
    fun getByInstallStatus(isInstalled: Boolean): Flow<List<EpicGame>>

    @Query("SELECT * FROM epic_games WHERE is_installed = 0 ORDER BY title ASC")
    suspend fun getNonInstalledGames(): List<EpicGame>

    /**
     * Matches base_game_app_name against the catalog_id of the row whose id is appId. When no such
     * row exists, the subquery is NULL and nothing matches.
     */
    @Query("SELECT * FROM epic_games WHERE base_game_app_name = (SELECT catalog_id FROM epic_games WHERE id = :appId)")
    fun getDLCForTitle(appId: Int): Flow<List<EpicGame>>

    @Query("SELECT * FROM epic_games WHERE base_game_app_name IS NOT NULL AND is_dlc = 1")
    fun getAllDlcTitles(): Flow<List<EpicGame>>

    /**
     * The query is wrapped in %, so it matches anywhere in the title. SQLite's LIKE ignores ASCII
     * case, and a % or _ typed in the query acts as a wildcard.
     */
    @Query("SELECT * FROM epic_games WHERE is_dlc = 0 AND namespace != 'ue' AND namespace != '89efe5924d3d467c839449ab6ab52e7f' AND title LIKE '%' || :searchQuery || '%' ORDER BY title ASC")
    fun searchByTitle(searchQuery: String): Flow<List<EpicGame>>

    /**
     * Counts every row, including the DLC and namespaces that getAll leaves out.
     */
    @Query("SELECT COUNT(*) FROM epic_games")
    fun getCount(): Flow<Int>

    @Query("SELECT catalog_id FROM epic_games")
    suspend fun getAllCatalogIds(): List<String>

    /**
     * Resets install state only; version, play time and last played stay as they were.
     */
    @Query("UPDATE epic_games SET is_installed = 0, install_path='',install_size = 0 WHERE id = :appId")
    suspend fun uninstall(appId: Int)

    @Query("UPDATE epic_games SET is_installed = 0, install_path = '', install_size = 0 WHERE is_dlc = 1 AND base_game_app_name = (SELECT catalog_id FROM epic_games WHERE id = :appId)")
    suspend fun uninstallDlcForTitle(appId: Int)

    @Query("DELETE FROM epic_games WHERE id = :appId")
    suspend fun deleteById(appId: Int)

    /**
     * Removes every uninstalled row, DLC included.
     */
    @Query("DELETE FROM epic_games WHERE is_installed = 0")
    suspend fun deleteAllNonInstalledGames()
}
