/*
 * Runs a background coroutine that asks the Steam overlay client for achievement unlocks every two
 * seconds and notifies at most once per api name for the poller's lifetime. A lookup built from
 * SteamService's achievement list turns api names into display names and icon URLs. That lookup is
 * reloaded whenever an unlock arrives with a name it lacks. start launches the loop, and stop
 * cancels it and releases the sound player.
 */
package app.jalmetra.service

import android.content.Context
import app.jalmetra.PrefManager
import app.jalmetra.ui.util.AchievementNotificationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Polls achievement unlocks from the Steam overlay client at a fixed interval
 * and shows a notification (and optional sound) for each newly seen unlock.
 * The achievement schema is loaded to map api names to display names and icons.
 */
class SteamHostAchievementPoller(
    private val appId: Int,
    context: Context,
) {
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val notifiedNames = mutableSetOf<String>()
    private val soundPlayer = AchievementSoundPlayer(context)
    /**
     * Both maps are replaced whole by loadSchema. They stay empty until a non-empty schema
     * arrives.
     */
    private var displayNameMap: Map<String, String> = emptyMap()
    private var iconUrlMap: Map<String, String?> = emptyMap()

    fun start() {
        Timber.tag("achievements").d("SteamHostAchievementPoller started for appId=$appId")
        scope.launch {
            loadSchema()

            while (isActive) {
                val unlocks = SteamOverlayClient.pollAchievementUnlocks()
                for (unlock in unlocks) {
                    // add returns false for a name already seen, so repeat reports of one unlock
                    // are skipped.
                    if (!notifiedNames.add(unlock.apiName)) continue
                    // Unknown api name: the schema may be missing or stale, so reload it
                    if (!displayNameMap.containsKey(unlock.apiName)) {
                        // The name is already recorded above, so each unknown name triggers at
                        // most one reload.
                        loadSchema()
                    }
                    // If the schema still lacks a name such as "ACH_WIN", the popup shows
                    // "ACH_WIN" itself.
                    val displayName = displayNameMap[unlock.apiName] ?: unlock.apiName
                    val iconUrl = iconUrlMap[unlock.apiName]
                    if (PrefManager.achievementShowNotification) {
                        AchievementNotificationManager.show(displayName, iconUrl)
                    }
                    if (PrefManager.achievementPlaySound) {
                        soundPlayer.play()
                    }
                    Timber.tag("achievements").i("Achievement unlocked: ${unlock.apiName} ($displayName) at ${unlock.unlockTime}")
                }
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    private suspend fun loadSchema() {
        val achievements = SteamService.fetchAchievementsForDisplay(appId) ?: emptyList()
        val pairs = achievements.mapNotNull { ach ->
            val name = ach.name
            // Entries with a null or empty name are dropped, since they cannot key the maps.
            if (name.isNullOrEmpty()) null else name to ach
        }
        if (pairs.isEmpty()) {
            Timber.tag("achievements").w("No achievement schema for appId=$appId, popups will show api names")
            // Returning early keeps the previous maps, so an empty fetch never wipes a schema
            // loaded earlier.
            return
        }
        displayNameMap = pairs.associate { (name, ach) -> name to ach.displayName.ifEmpty { name } }
        // An empty icon becomes null, so the notification gets no icon URL rather than an empty
        // one.
        iconUrlMap = pairs.associate { (name, ach) -> name to ach.icon.ifEmpty { null } }
    }

    fun stop() {
        scope.cancel()
        soundPlayer.release()
        Timber.tag("achievements").d("SteamHostAchievementPoller stopped")
    }

    companion object {
        private const val POLL_INTERVAL_MS = 2000L
    }
}
