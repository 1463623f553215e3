/*
 * Room DAO for gog_games. Most reads skip rows with exclude set, and several are offered as Flows.
 * The transaction methods read a game and then write it back whole, so their read and write commit
 * together. Other updates touch only a few columns: install state, store size, the hidden flag,
 * and filling blank details without overwriting stored ones.
 */
package app.jalmetra.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import app.jalmetra.data.GOGGame
import kotlinx.coroutines.flow.Flow

@Dao
interface GOGGameDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(game: GOGGame)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(games: List<GOGGame>)

    @Delete
    suspend fun delete(game: GOGGame)

    @Update
    suspend fun update(game: GOGGame)

    /** Adds [dlcIds] to the game's installed DLC; a game that isn't stored is left alone. */
    @Transaction
    suspend fun updateInstalledDlcIds(gameId: String, dlcIds: Collection<String>) {
        // An unknown gameId returns early, so no row is created.
        val game = getById(gameId) ?: return
        // distinct keeps the first occurrence in order; for example, stored ["a","b"] plus
        // ["b","c"] gives ["a","b","c"].
        update(game.copy(installedDlcIds = (game.installedDlcIds + dlcIds).distinct()))
    }

    /** Makes [dlcIds] the game's whole installed DLC list. */
    @Transaction
    suspend fun setInstalledDlcIds(gameId: String, dlcIds: Collection<String>) {
        // An empty dlcIds clears the list.
        val game = getById(gameId) ?: return
        update(game.copy(installedDlcIds = dlcIds.distinct()))
    }

    /** Marks exactly [hiddenIds] hidden: every other game is shown. */
    @Transaction
    suspend fun applyHiddenFlags(hiddenIds: Collection<String>) {
        // Clearing and marking run in one transaction, so the two steps commit together.
        clearHiddenFlags()
        // Splitting keeps each IN list to at most 500 bound parameters, well below SQLite's
        // host-parameter limit; for example, 1200 ids make three calls of 500, 500 and 200. An
        // empty collection only clears.
        hiddenIds.chunked(500).forEach { markHidden(it) }
    }

    /**
     * Stores fresh library rows while keeping what only this device knows of a game: whether and
     * where it is installed, its installed size and DLC, play time and the hidden flag.
     */
    @Transaction
    suspend fun upsertPreservingInstallStatus(games: List<GOGGame>) {
        // Each game is looked up by its own id, one query per game. exclude and all catalog fields
        // come from the fresh row.
        val merged = games.map { game ->
            val old = getById(game.id) ?: return@map game
            game.copy(
                isInstalled = old.isInstalled,
                installPath = old.installPath,
                installSize = if (old.isInstalled) old.installSize else game.installSize,
                installedDlcIds = old.installedDlcIds,
                lastPlayed = old.lastPlayed,
                playTime = old.playTime,
                hidden = old.hidden,
            )
        }
        // insertAll replaces on conflict, so a stored game's row is overwritten with the merged
        // copy.
        insertAll(merged)
    }

    @Query("SELECT * FROM gog_games WHERE id = :gameId")
    suspend fun getById(gameId: String): GOGGame?

    @Query("SELECT * FROM gog_games WHERE exclude = 0 ORDER BY title ASC")
    fun getAll(): Flow<List<GOGGame>>

    @Query("SELECT * FROM gog_games WHERE exclude = 0 ORDER BY title ASC")
    suspend fun getAllAsList(): List<GOGGame>

    @Query("SELECT * FROM gog_games WHERE is_installed = :isInstalled AND exclude = 0 ORDER BY title ASC")
    fun getByInstallStatus(isInstalled: Boolean): Flow<List<GOGGame>>

    @Query("SELECT * FROM gog_games WHERE is_installed = 1 AND exclude = 0 ORDER BY title ASC")
    suspend fun getInstalledGames(): List<GOGGame>

    /**
     * The query has no ORDER BY, unlike the other listings.
     */
    @Query("SELECT * FROM gog_games WHERE is_installed = 0 AND exclude = 0")
    suspend fun getNonInstalledGames(): List<GOGGame>

    @Query("SELECT * FROM gog_games WHERE exclude = 0 AND title LIKE '%' || :searchQuery || '%' ORDER BY title ASC")
    fun searchByTitle(searchQuery: String): Flow<List<GOGGame>>

    @Query("SELECT COUNT(*) FROM gog_games WHERE exclude = 0")
    fun getCount(): Flow<Int>

    /**
     * This is the only id listing that includes excluded games.
     */
    @Query("SELECT id FROM gog_games")
    suspend fun getAllGameIdsIncludingExcluded(): List<String>

    /**
     * A game counts as incomplete when its cover or developer is blank, or its release date is
     * blank or the literal text 'null'.
     */
    @Query("SELECT id FROM gog_games WHERE exclude = 0 AND (vertical_cover_url = '' OR developer = '' OR release_date IN ('', 'null'))")
    suspend fun getGameIdsMissingGamesDbInfo(): List<String>

    @Query("DELETE FROM gog_games WHERE id = :gameId")
    suspend fun deleteById(gameId: String)

    @Query("DELETE FROM gog_games WHERE is_installed = 0")
    suspend fun deleteAllNonInstalledGames()

    @Query(
        "UPDATE gog_games SET vertical_cover_url = CASE WHEN vertical_cover_url = '' AND :url != '' THEN :url ELSE vertical_cover_url END, " +
            "developer = CASE WHEN developer = '' AND :developer != '' THEN :developer ELSE developer END, " +
            "publisher = CASE WHEN publisher = '' AND :publisher != '' THEN :publisher ELSE publisher END, " +
            "release_date = CASE WHEN :releaseDate != '' AND (release_date IN ('', 'null') OR developer = '') THEN :releaseDate ELSE release_date END WHERE id = :gameId",
    )
    /**
     * A field is set only when the stored value is blank and the new one isn't. Every SET clause
     * sees the row as it was before the update. So a stored developer '' with release_date '2020'
     * and a new releaseDate '2021' also gets '2021', even though developer is filled in by the
     * same statement.
     */
    suspend fun fillGamesDbInfo(gameId: String, url: String, developer: String, publisher: String, releaseDate: String)

    @Query("UPDATE gog_games SET is_installed = :isInstalled, install_path = :installPath, install_size = :installSize WHERE id = :gameId")
    suspend fun updateInstallState(gameId: String, isInstalled: Boolean, installPath: String, installSize: Long)

    /**
     * The is_installed = 0 guard keeps the size of an installed copy untouched.
     */
    @Query("UPDATE gog_games SET install_size = :installSize WHERE id = :gameId AND is_installed = 0")
    suspend fun updateStoreInstallSize(gameId: String, installSize: Long)

    @Query("UPDATE gog_games SET hidden = 0")
    suspend fun clearHiddenFlags()

    /**
     * Ids that match no row are ignored.
     */
    @Query("UPDATE gog_games SET hidden = 1 WHERE id IN (:hiddenIds)")
    suspend fun markHidden(hiddenIds: Collection<String>)
}
