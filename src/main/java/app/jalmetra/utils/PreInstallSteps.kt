package app.jalmetra.utils

import android.content.Context
import app.jalmetra.data.GameSource
import app.jalmetra.service.SteamService
import app.jalmetra.service.amazon.AmazonService
import app.jalmetra.service.epic.EpicService
import app.jalmetra.service.gog.GOGService
import com.winlator.container.Container
import java.io.File
import kotlinx.coroutines.runBlocking
import timber.log.Timber

/** What runs on a game's folder and its container before the game starts. */
object PreInstallSteps {
    /** Container extra: the redistributable wincomponents already placed in the prefix. */
    private const val PLACED_EXTRA = "redist_placed"

    /** The folder of the game whose container [container] is (its id names the store and the game); null when it has none here. */
    fun getGameDir(container: Container): File? = getGameDir(container.id)

    /** The folder of game [appId] (a container id), from the store that installed it or a custom game's own; null when it has none here. */
    fun getGameDir(appId: String): File? {
        val gameId = ContainerUtils.extractGameIdFromContainerId(appId)
        val path = when (ContainerUtils.extractGameSourceFromContainerId(appId)) {
            GameSource.STEAM -> SteamService.getAppDirPath(gameId)
            GameSource.GOG -> runBlocking { GOGService.getInstallPath(gameId.toString()) }
            GameSource.EPIC -> EpicService.getEpicGameOf(gameId)?.installPath
            GameSource.AMAZON -> AmazonService.getAmazonGameByAppId(gameId)?.installPath
            GameSource.CUSTOM_GAME -> CustomGameScanner.getFolderPathFromAppId(appId)
        }
        return path?.takeIf { it.isNotEmpty() }?.let(::File)
    }

    /**
     * Before a launch: the game's redistributables enter the container's wincomponents
     * ([RedistComponents], [PhysXLayout]), then each enabled one not placed yet is placed in the
     * prefix: a Visual C++ runtime's DLLs from the game's own installers, PhysX's registry values.
     */
    fun installRedistributables(context: Context, container: Container) {
        RedistComponents.applyForLaunch(container, container.id)
        PhysXLayout.applyForLaunch(container)
        val placed = container.getExtra(PLACED_EXTRA, "").split(',').filter { it.isNotEmpty() }.toSet()
        val enabled = container.winComponents.orEmpty().split(',').filter { it.substringAfter('=', "").trim() == "1" }
            .map { it.substringBefore('=').trim() }.filter { it in Container.REDIST_WINCOMPONENTS }
        val prefixDir = File(container.rootDir, ".wine")
        val windowsDir = File(prefixDir, "drive_c/windows")
        val nowPlaced = enabled.filter { id ->
            id in placed || runCatching {
                if (id == PhysXLayout.COMPONENT) {
                    PhysXLayout.applyRegistry(File(prefixDir, "system.reg"), true)
                    true
                } else {
                    RedistInstallerExtractor.placeComponent(context, container, id, windowsDir)
                        .also { if (it) RedistInstallerExtractor.recordVcRuntime(id, windowsDir, prefixDir) }
                }
            }.onFailure { Timber.w(it, "Placing $id failed") }.getOrDefault(false)
        }.toSet()
        if (nowPlaced == placed) return
        container.putExtra(PLACED_EXTRA, nowPlaced.joinToString(","))
        container.saveData()
    }
}
