package app.jalmetra.html5.shim

import android.content.Context
import app.jalmetra.runtime.WebViewContainer
import app.jalmetra.service.SteamService
import java.io.File
import org.json.JSONObject

/**
 * What the page's Steamworks ([SteamworksJsBridge]) starts with for a Steam game: its achievements
 * (api name to whether the player has it), when the player earned each in the web player, and its
 * stats with their types.
 */
class Html5AchievementSeed(
    val achievementsCache: Map<String, Boolean>,
    val earnedTimes: Map<String, Long>,
    val statsCache: Map<String, Double>,
    val statTypes: Map<String, String>,
) {
    companion object {
        /** Where the web player keeps Steam game [appId]'s achievements and stats (the bridge writes it). */
        fun file(context: Context, appId: Int) = File(context.filesDir, "html5/achievements/$appId.json")

        /**
         * Steam's achievements of [appId] from the session, each earned where the player has it in
         * Steam or earned it in the web player, with the web player's stats; throws without a session.
         */
        suspend fun seed(context: Context, appId: Int, container: WebViewContainer): Html5AchievementSeed {
            val schema = checkNotNull(SteamService.fetchAchievementsForDisplay(appId)) { "no Steam session" }
            val kept = fromDisk(context, appId)
            return Html5AchievementSeed(
                schema.mapNotNull { it.name?.let { name -> name to (it.unlocked || kept?.achievementsCache?.get(name) == true) } }.toMap(),
                kept?.earnedTimes.orEmpty(), kept?.statsCache.orEmpty(), kept?.statTypes.orEmpty(),
            )
        }

        /** What the web player kept of [appId]'s achievements and stats; null when it kept none. */
        fun fromDisk(context: Context, appId: Int?): Html5AchievementSeed? {
            val file = file(context, appId ?: return null).takeIf { it.isFile } ?: return null
            val json = JSONObject(file.readText())
            return Html5AchievementSeed(
                json.optJSONObject("achievements").read { getBoolean(it) }, json.optJSONObject("earnedTimes").read { getLong(it) },
                json.optJSONObject("stats").read { getDouble(it) }, json.optJSONObject("statTypes").read { getString(it) },
            )
        }

        private fun <T> JSONObject?.read(value: JSONObject.(String) -> T): Map<String, T> =
            this?.keys()?.asSequence()?.associateWith { value(it) }.orEmpty()
    }
}
