/*
 * Lists the installed Amazon games as shader-cache ids, each built from the game's product id
 * through ShaderCacheKey.amazonGameId.
 */
package app.jalmetra.shadercache

import app.jalmetra.data.AmazonGame
import app.jalmetra.db.dao.AmazonGameDao

suspend fun installedAmazonIds(
    amazonGameDao: AmazonGameDao,
): List<String> {
    return amazonGameDao.getInstalledGames()
        .map { game: AmazonGame ->
            ShaderCacheKey.amazonGameId(game.productId)
        }
}
