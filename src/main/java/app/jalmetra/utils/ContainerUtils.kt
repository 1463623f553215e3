package app.jalmetra.utils

import android.content.Context
import app.jalmetra.PrefManager
import app.jalmetra.data.GameSource
import app.jalmetra.html5.host.Html5Routing
import app.jalmetra.html5.host.Html5SessionTelemetry
import app.jalmetra.html5.savesync.Html5SaveSyncService
import app.jalmetra.runtime.WebViewContainer
import app.jalmetra.service.SteamService
import app.jalmetra.service.amazon.AmazonService
import app.jalmetra.service.epic.EpicService
import app.jalmetra.service.gog.GOGService
import com.winlator.container.Container
import com.winlator.container.ContainerData
import com.winlator.container.ContainerManager
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import timber.log.Timber
import com.winlator.core.GPUInformation
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * The games' containers. A container's id is the game's app id, `<GameSource>_<store id>`, with
 * `(n)` after it for a second container of the same game.
 */
object ContainerUtils {
    private const val NATIVE_WINDOW_INPUT = "useNativeWindowInput"

    /** The HTML5 save sync from the app's graph, for code outside it. */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface Html5SaveSyncEntryPoint {
        fun html5SaveSyncService(): Html5SaveSyncService
    }

    /** The settings new containers start with; the graphics driver and DX wrapper are settings of their own. */
    var defaultContainerData: ContainerData
        get() = (runCatching { Json.decodeFromString<ContainerData>(PrefManager.defaultContainerConfig) }.getOrNull() ?: ContainerData()).copy(
            graphicsDriver = PrefManager.graphicsDriver,
            dxwrapper = PrefManager.dxWrapper,
            dxwrapperConfig = PrefManager.dxWrapperConfig,
        )
        set(value) {
            PrefManager.defaultContainerConfig = Json.encodeToString(value)
            PrefManager.graphicsDriver = value.graphicsDriver
            PrefManager.dxWrapper = value.dxwrapper
            PrefManager.dxWrapperConfig = value.dxwrapperConfig
        }

    /** The store an app or container id belongs to. */
    fun extractGameSourceFromContainerId(containerId: String): GameSource =
        GameSource.entries.sortedByDescending { it.name.length }
            .firstOrNull { containerId.startsWith(it.name + "_") }
            ?: throw IllegalArgumentException("Not an app id: $containerId")

    /** The store's id of the game an app or container id names. */
    fun extractGameIdFromContainerId(containerId: String): Int {
        val source = extractGameSourceFromContainerId(containerId)
        val id = containerId.removePrefix(source.name + "_").substringBefore('(')
        return id.toIntOrNull() ?: throw IllegalArgumentException("No numeric game id in $containerId")
    }

    /**
     * The game's name as its store's library has it (a custom game's is its folder's); the app id
     * itself when the store's service does not know the game.
     */
    fun resolveGameName(appId: String): String {
        val id = runCatching { extractGameIdFromContainerId(appId) }.getOrNull() ?: return appId
        val name = when (extractGameSourceFromContainerId(appId)) {
            GameSource.GOG -> runBlocking { GOGService.getGOGGameOf(id.toString()) }?.title
            GameSource.EPIC -> EpicService.getEpicGameOf(id)?.title
            GameSource.AMAZON -> AmazonService.getAmazonGameByAppId(id)?.title
            GameSource.STEAM -> SteamService.getAppInfoOf(id)?.name?.takeIf { it.isNotEmpty() }
            GameSource.CUSTOM_GAME -> CustomGameScanner.getFolderPathFromAppId(appId)?.let { File(it).name }
        }
        return name ?: appId
    }

    fun hasContainer(context: Context, appId: String): Boolean = ContainerManager(context).hasContainer(appId)

    /** The game's container; a game that has none yet gets one with [defaultContainerData]. */
    fun getContainer(context: Context, appId: String): Container {
        val manager = ContainerManager(context)
        return manager.getContainerById(appId) ?: manager.createContainer(appId).also {
            applyToContainer(it, defaultContainerData.copy(name = appId))
        }
    }

    fun toContainerData(container: Container): ContainerData = ContainerData(
        name = container.name,
        screenSize = container.screenSize,
        envVars = container.envVars,
        graphicsDriver = container.graphicsDriver,
        graphicsDriverConfig = container.graphicsDriverConfig,
        dxwrapper = container.dxWrapper,
        dxwrapperConfig = container.dxWrapperConfig,
        wincomponents = container.winComponents,
        drives = container.drives,
        executablePath = container.executablePath,
        displayServer = container.displayServer,
        containerVariant = container.containerVariant,
        emulator = container.emulator,
        fexcoreVersion = container.getFEXCoreVersion(),
        fexcorePreset = container.getFEXCorePreset(),
        launchHeadlessSteam = container.isLaunchHeadlessSteam,
        launchBionicSteam = container.isLaunchBionicSteam,
        cpuList = container.cpuList,
        cpuListWoW64 = container.cpuListWoW64,
        useNativeWindowInput = container.getExtra(NATIVE_WINDOW_INPUT),
    )

    /** [data] with the [settings] of a known config (by [ContainerData] field) written over it. */
    fun withSettings(data: ContainerData, settings: Map<String, Any>): ContainerData {
        val current = Json.encodeToJsonElement(ContainerData.serializer(), data).jsonObject
        val merged = current + settings.mapValues { (_, value) -> if (value is Boolean) JsonPrimitive(value) else JsonPrimitive(value.toString()) }
        return Json.decodeFromJsonElement(ContainerData.serializer(), JsonObject(merged))
    }

    /**
     * Makes the container of a game just installed, when it has none: from the game's known config
     * when [PrefManager.autoApplyKnownConfig] asks for it and the backend has one
     * ([createNewContainerBestConfig]), else from [defaultContainerData].
     */
    suspend fun createContainerForInstall(context: Context, appId: String) {
        if (hasContainer(context, appId)) return
        val settings = Ref.ObjectRef<Map<String, Any>?>()
        if (PrefManager.autoApplyKnownConfig) {
            createNewContainerBestConfig(
                context, resolveGameName(appId), GPUInformation.getRenderer(context), extractGameSourceFromContainerId(appId), settings, Ref.ObjectRef(),
            )
        }
        val container = getContainer(context, appId)
        settings.element?.let { applyToContainer(container, withSettings(toContainerData(container), it)) }
    }

    /** The slug the web player keeps game [appId]'s own settings under; null for a game it can't play. */
    fun webViewContainerSlugForAppId(appId: String): String? = appId.takeIf { Html5Routing.find(it) != null }

    /** The web player's own settings kept for game [appId]; null when there are none. */
    fun loadWebViewContainerForAppId(appId: String): WebViewContainer? = webViewContainerSlugForAppId(appId)?.let(WebViewContainer::load)

    /** Writes [data] into the app's container (made first when the game has none) and saves it. */
    fun applyToContainer(context: Context, appId: String, data: ContainerData) {
        applyToContainer(getContainer(context, appId), data)
    }

    /**
     * Writes [data] into the app's container as [applyToContainer] does (with the web player's own
     * settings kept when it plays there); a change of the game's runtime (`useNativeWindowInput`:
     * `html5` plays in the web player, empty in the container) is reported with what set it
     * ([trigger]) and moves the game's saves to the new runtime ([Html5SaveSyncService.flip]).
     * False when the container can't be written.
     */
    suspend fun applyToContainerGated(context: Context, appId: String, data: ContainerData, trigger: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val from = applyToContainerGatedFromRuntime(context, appId).orEmpty()
            val flip = applyToContainerGatedFlipDirection(context, appId, data)
            if (data.useNativeWindowInput == "html5") applyGatedVariantWithOverrides(context, appId, data) else applyGatedVariantWithoutOverrides(context, appId, data)
            val to = applyToContainerGatedToRuntime(context, appId).orEmpty()
            if (from != to) Html5SessionTelemetry.captureRuntimeSwitched(appId, from.ifEmpty { "wine" }, to.ifEmpty { "wine" }, trigger)
            flip?.let { EntryPointAccessors.fromApplication(context, Html5SaveSyncEntryPoint::class.java).html5SaveSyncService().flip(appId, it) }
        }.onFailure { Timber.w(it, "Writing the container of $appId failed") }.isSuccess
    }

    /** The runtime game [appId] plays in (`html5` for the web player, empty for the container); null when it has no container. */
    fun resolveRuntime(context: Context, appId: String): String? =
        if (hasContainer(context, appId)) getContainer(context, appId).getExtra(NATIVE_WINDOW_INPUT, "") else null

    /** Which way [data] moves game [appId]'s saves: to the web player or back to the container; null when its runtime stays. */
    fun computeHtml5FlipDirection(context: Context, appId: String, data: ContainerData): Html5SaveSyncService.FlipDirection? {
        val from = resolveRuntime(context, appId).orEmpty()
        return when {
            from == data.useNativeWindowInput -> null
            data.useNativeWindowInput == "html5" -> Html5SaveSyncService.FlipDirection.TO_WEBVIEW
            from == "html5" -> Html5SaveSyncService.FlipDirection.TO_CONTAINER
            else -> null
        }
    }

    /** For a game that [data] plays in the web player: keeps the player's own settings for it, written when none are kept yet. */
    fun persistHtml5ContainerOverrides(appId: String, data: ContainerData) {
        val slug = webViewContainerSlugForAppId(appId)
        if (data.useNativeWindowInput != "html5" || slug == null || WebViewContainer.load(slug) != null) return
        Html5Routing.find(appId)?.let { WebViewContainer.save(slug, WebViewContainer(it.engineId, it.webRoot)) }
    }

    fun applyToContainer(container: Container, data: ContainerData) {
        container.name = data.name.ifEmpty { container.id }
        container.screenSize = data.screenSize
        container.envVars = data.envVars
        container.graphicsDriver = data.graphicsDriver
        container.graphicsDriverConfig = data.graphicsDriverConfig
        container.dxWrapper = data.dxwrapper
        container.dxWrapperConfig = data.dxwrapperConfig
        container.winComponents = data.wincomponents
        container.drives = data.drives
        container.executablePath = data.executablePath
        container.displayServer = data.displayServer
        container.containerVariant = data.containerVariant
        container.emulator = data.emulator
        container.setFEXCoreVersion(data.fexcoreVersion)
        container.setFEXCorePreset(data.fexcorePreset)
        container.isLaunchHeadlessSteam = data.launchHeadlessSteam
        container.isLaunchBionicSteam = data.launchBionicSteam
        container.cpuList = data.cpuList
        container.cpuListWoW64 = data.cpuListWoW64
        container.putExtra(NATIVE_WINDOW_INPUT, data.useNativeWindowInput.ifEmpty { null })
        container.saveData()
    }

    /** Deletes the container (its prefix and settings); false when there was none. */
    fun deleteContainer(context: Context, containerId: String): Boolean {
        val manager = ContainerManager(context)
        val container = manager.getContainerById(containerId) ?: return false
        return manager.removeContainer(container)
    }
}
