package app.jalmetra.html5.shim

import android.webkit.JavascriptInterface
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * The page's Steamworks: the steamworks-noop and greenworks-noop shims ask it (as [NAME], when the
 * player gives it to the page) for the game's achievements and stats, which [seedFromSchema] gives
 * it. An achievement the page earns is kept in [file] at once, stats when the page stores them;
 * [Html5AchievementSeed.fromDisk] reads them back.
 */
class SteamworksJsBridge(private val file: File? = null) {
    private val achievements = ConcurrentHashMap<String, Boolean>()
    private val earnedTimes = ConcurrentHashMap<String, Long>()
    private val stats = ConcurrentHashMap<String, Double>()
    private val statTypes = ConcurrentHashMap<String, String>()

    fun seedFromSchema(achievementsCache: Map<String, Boolean>, earnedTimes: Map<String, Long>, statsCache: Map<String, Double>, statTypes: Map<String, String>) {
        achievements.putAll(achievementsCache)
        this.earnedTimes.putAll(earnedTimes)
        stats.putAll(statsCache)
        this.statTypes.putAll(statTypes)
    }

    /** Earns [name] now; false for one the schema doesn't list. */
    @JavascriptInterface
    fun activate(name: String): Boolean {
        if (!achievements.containsKey(name)) return false
        if (achievements.put(name, true) != true) {
            earnedTimes[name] = System.currentTimeMillis() / 1000
            store()
        }
        return true
    }

    @JavascriptInterface
    fun isActivated(name: String): Boolean = achievements[name] == true

    @JavascriptInterface
    fun getStatInt(name: String): Int = stats[name]?.toInt() ?: 0

    @JavascriptInterface
    fun setStatInt(name: String, value: Int): Boolean {
        stats[name] = value.toDouble()
        statTypes[name] = "int"
        return true
    }

    /** Keeps the achievements and stats in [file]; false when the game has none (not a Steam game). */
    @JavascriptInterface
    fun store(): Boolean {
        val file = file ?: return false
        file.parentFile?.mkdirs()
        file.writeText(
            JSONObject().put("achievements", JSONObject(achievements.toMap())).put("earnedTimes", JSONObject(earnedTimes.toMap()))
                .put("stats", JSONObject(stats.toMap())).put("statTypes", JSONObject(statTypes.toMap())).toString(),
        )
        return true
    }

    companion object {
        /** The name the page finds the bridge under. */
        const val NAME = "jalmetraSteam"
    }
}
