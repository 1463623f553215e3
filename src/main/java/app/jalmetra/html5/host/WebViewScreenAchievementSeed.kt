/*
 * Builds the achievement and stat seed for an HTML5 game, trying Html5AchievementSeed.seed first
 * and the on-disk state second. It pushes any seed it gets into the Steamworks bridge caches, then
 * starts the achievement watcher. The CoroutineScope argument is not used.
 */
package app.jalmetra.html5.host

import android.content.Context
import androidx.compose.runtime.MutableState
import app.jalmetra.html5.shim.Html5AchievementSeed
import app.jalmetra.html5.shim.SteamworksJsBridge
import app.jalmetra.runtime.WebViewContainer
import kotlinx.coroutines.CoroutineScope
import timber.log.Timber

internal class WebViewScreenAchievementSeed(
    private val context: Context,
    private val gameIdInt: Int?,
    private val containerState: MutableState<WebViewContainer>,
    private val steamworksBridge: SteamworksJsBridge,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // Each attempt runs inside runCatching, so a failure is logged and becomes null. A null
        // gameIdInt makes the !! throw here, which sends control to fromDisk.
        val seed = runCatching {
            Html5AchievementSeed.seed(
                context,
                gameIdInt!!,
                containerState.value,
            )
        }.onFailure {
            Timber.tag("WebViewScreen")
                .w(it, "achievement seed failed; falling back to on-disk state")
        }.getOrNull() ?: runCatching {
            Html5AchievementSeed.fromDisk(context, gameIdInt)
        }.onFailure {
            Timber.tag("WebViewScreen")
                .w(it, "fromDisk fallback also failed; bridge cache stays empty")
        }.getOrNull()
        // When both attempts fail, the bridge is not seeded and its caches stay as they were.
        if (seed != null) {
            steamworksBridge.seedFromSchema(
                seed.achievementsCache,
                seed.earnedTimes,
                seed.statsCache,
                seed.statTypes,
            )
        }
        // The watcher still starts when seed is null.
        startAchievementWatcherForHtml5(
            context,
            gameIdInt,
            containerState.value,
            seed,
        )
    }
}
