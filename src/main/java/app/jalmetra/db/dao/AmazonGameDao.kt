/*
 * Room DAO for the amazon_games table. Reads return whole rows, with lists ordered by title and
 * one list offered as a Flow. Writes either add a product row that isn't stored yet or change its
 * install state.
 */
package app.jalmetra.db.dao

import androidx.room.Dao
import androidx.room.Query
import app.jalmetra.data.AmazonGame
import kotlinx.coroutines.flow.Flow

@Dao
interface AmazonGameDao {
    /**
     * Only rows whose is_installed is stored as 1 are returned.
     */
    @Query("SELECT * FROM amazon_games WHERE is_installed = 1 ORDER BY title ASC")
    suspend fun getInstalledGames(): List<AmazonGame>

    @Query("SELECT * FROM amazon_games ORDER BY title ASC")
    fun getAll(): Flow<List<AmazonGame>>

    /**
     * Returns null when no row has this app_id.
     */
    @Query("SELECT * FROM amazon_games WHERE app_id = :appId")
    suspend fun getByAppId(appId: Int): AmazonGame?

    @Query("SELECT * FROM amazon_games WHERE product_id = :productId")
    suspend fun getByProductId(productId: String): AmazonGame?

    /** Adds [productId] to the library as [title], with its entitlement and sizes; a row it has stays. */
    @Query(
        "INSERT INTO amazon_games (product_id, entitlement_id, title, is_installed, install_path, art_url, purchased_date, download_size, install_size, product_json) " +
            "SELECT :productId, :entitlementId, :title, 0, '', '', '', :downloadSize, :installSize, '' WHERE NOT EXISTS (SELECT 1 FROM amazon_games WHERE product_id = :productId)",
    )
    /**
     * The NOT EXISTS guard makes a repeat call with a stored productId insert nothing, and it
     * raises no error. app_id and the columns not named take their table defaults, and the listed
     * text columns start as ''.
     */
    suspend fun insertIfMissing(productId: String, entitlementId: String, title: String, downloadSize: Long, installSize: Long)

    /** Records whether [productId] is installed, and where. */
    @Query("UPDATE amazon_games SET is_installed = :installed, install_path = :installPath WHERE product_id = :productId")
    suspend fun setInstalled(productId: String, installed: Boolean, installPath: String)
}
