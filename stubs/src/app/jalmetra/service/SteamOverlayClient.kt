// Stand-in for the Steam overlay's client, which hears from SteamHost in the container the
// achievements the running game unlocks: here the engine stand-in (BionicProgramLauncherComponent)
// records them for the session, and each poll hands on the ones recorded since the last.
package app.jalmetra.service

import com.winlator.xenvironment.components.BionicProgramLauncherComponent

object SteamOverlayClient {
    class Unlock(val apiName: String, val unlockTime: Long)

    private var seen = 0

    @Synchronized
    fun pollAchievementUnlocks(): List<Unlock> {
        val unlocks = BionicProgramLauncherComponent.achievementUnlocks()
        if (unlocks.size < seen) seen = 0
        return unlocks.drop(seen).also { seen = unlocks.size }.map { Unlock(it.apiName, it.unlockTime) }
    }
}
