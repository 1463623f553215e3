package app.jalmetra.ui.screen.library.components

import android.content.Context
import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.data.GameSource
import app.jalmetra.data.LibraryItem
import app.jalmetra.ui.enums.PaneType

/** A card's art: the image it shows first, and the one it falls back to when that fails to load. */
data class GridImageUrls(val primary: String?, val fallback: String?)

/**
 * The art of a library card from the game's store record: a capsule card takes the portrait cover
 * first and the landscape art after it, a list row the landscape art. Steam art is on Steam's image
 * CDN ([PrefManager.steamCdnBaseUrl]) by app id.
 */
internal suspend fun getGridImageUrl(context: Context, appInfo: LibraryItem, paneType: PaneType): GridImageUrls {
    val app = context.applicationContext as PluviaApp
    val id = appInfo.gameId
    val (portrait, landscape) = when (appInfo.gameSource) {
        GameSource.STEAM -> PrefManager.steamCdnBaseUrl.trimEnd('/').let { "$it/$id/library_600x900.jpg" to "$it/$id/header.jpg" }
        GameSource.GOG -> app.gogGameDao.getById(id.toString()).let { it?.verticalCoverUrl to it?.imageUrl }
        GameSource.EPIC -> app.epicGameDao.getById(id).let { it?.artPortrait to it?.artCover }
        GameSource.AMAZON -> app.amazonGameDao.getByAppId(id).let { it?.artUrl to it?.heroUrl }
        GameSource.CUSTOM_GAME -> null to null
    }
    val urls = if (paneType == PaneType.GRID_CAPSULE) listOf(portrait, landscape) else listOf(landscape, portrait)
    val present = urls.filterNot { it.isNullOrBlank() }
    return GridImageUrls(present.getOrNull(0), present.getOrNull(1))
}

/** A list row's icon: the store's icon or square art, else the landscape art. */
internal suspend fun getListIconUrl(context: Context, appInfo: LibraryItem): String? {
    val app = context.applicationContext as PluviaApp
    val id = appInfo.gameId
    return when (appInfo.gameSource) {
        GameSource.STEAM -> "${PrefManager.steamCdnBaseUrl.trimEnd('/')}/$id/header.jpg"
        GameSource.GOG -> app.gogGameDao.getById(id.toString())?.let { it.iconUrl.ifBlank { it.imageUrl } }
        GameSource.EPIC -> app.epicGameDao.getById(id)?.let { it.artSquare.ifBlank { it.artCover } }
        GameSource.AMAZON -> app.amazonGameDao.getByAppId(id)?.artUrl
        GameSource.CUSTOM_GAME -> null
    }?.takeIf { it.isNotBlank() }
}
