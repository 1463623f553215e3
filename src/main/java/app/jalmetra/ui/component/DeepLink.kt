package app.jalmetra.ui.component

import app.jalmetra.PluviaApp
import app.jalmetra.service.SteamService
import com.winlator.xenvironment.components.BionicProgramLauncherComponent

/** Steam's own links (steam://…), handed to SteamHost, the Steam client in the running game's container. */
object DeepLink {
    enum class LobbyAction(val link: String) { Join("joinlobby") }

    /** Has SteamHost take [action] on the lobby of the game [friendSteamId] plays; fails when they are in none or no game runs. */
    suspend fun lobbyAction(friendSteamId: Long, action: LobbyAction): Result<Unit> = runCatching {
        val friend = SteamService.friend(friendSteamId)?.takeIf { it.lobbyId != 0L } ?: error("$friendSteamId is in no lobby")
        val launcher = PluviaApp.xEnvironment?.getComponent(BionicProgramLauncherComponent::class.java) ?: error("No game is running")
        launcher.execShellCommand("wine \"C:\\Program Files (x86)\\Steam\\steamhost.exe\" steam://${action.link}/${friend.appId}/${friend.lobbyId}/$friendSteamId", false, null)
    }.map { }
}
