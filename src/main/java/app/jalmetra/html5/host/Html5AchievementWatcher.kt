package app.jalmetra.html5.host

import android.content.Context
import app.jalmetra.PrefManager
import app.jalmetra.html5.shim.Html5AchievementSeed
import app.jalmetra.runtime.WebViewContainer
import app.jalmetra.service.AchievementSoundPlayer
import app.jalmetra.service.SteamService
import app.jalmetra.ui.util.AchievementNotificationManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private const val POLL_INTERVAL_MS = 2000L

/**
 * Announces each achievement of Steam game [gameIdInt] that the page earns in this session, as the
 * page's Steamworks keeps them ([Html5AchievementSeed.fromDisk]), with Steam's name and icon for it
 * ([AchievementNotificationManager], and the sound when set); those [seed] held earned are not
 * announced again. Runs until the session's effect is cancelled; a game with no Steam id has none.
 */
suspend fun startAchievementWatcherForHtml5(context: Context, gameIdInt: Int?, container: WebViewContainer, seed: Html5AchievementSeed?) {
    gameIdInt ?: return
    val schema = SteamService.fetchAchievementsForDisplay(gameIdInt).orEmpty().associateBy { it.name }
    val announced = seed?.achievementsCache?.filterValues { it }?.keys.orEmpty().toMutableSet()
    val sound = AchievementSoundPlayer(context)
    try {
        while (true) {
            val earned = withContext(Dispatchers.IO) { Html5AchievementSeed.fromDisk(context, gameIdInt) }?.achievementsCache.orEmpty()
            earned.filterValues { it }.keys.filter(announced::add).forEach { name ->
                if (PrefManager.achievementShowNotification) AchievementNotificationManager.show(schema[name]?.getLabel() ?: name, schema[name]?.icon?.ifEmpty { null })
                if (PrefManager.achievementPlaySound) sound.play()
            }
            delay(POLL_INTERVAL_MS)
        }
    } finally {
        sound.release()
    }
}
