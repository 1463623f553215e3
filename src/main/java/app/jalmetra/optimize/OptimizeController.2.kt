package app.jalmetra.optimize

import android.app.ActivityManager
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.Display
import app.jalmetra.data.GameSource
import app.jalmetra.ui.component.parseBooleanExtra
import app.jalmetra.ui.component.parsePositiveFpsLimit
import app.jalmetra.utils.ContainerUtils
import app.jalmetra.utils.HardwareUtils
import com.winlator.container.Container
import com.winlator.core.GPUInformation
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

object OptimizeController {

    /**
     * SupervisorJob keeps one failed event upload from cancelling the scope for later events.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The when must cover every GameSource, so a new source needs a name here.
     */
    private fun storeName(appId: String): String =
        when (ContainerUtils.extractGameSourceFromContainerId(appId)) {
            GameSource.STEAM -> "steam"
            GameSource.GOG -> "gog"
            GameSource.EPIC -> "epic"
            GameSource.AMAZON -> "amazon"
            GameSource.CUSTOM_GAME -> "custom"
        }

    /**
     * Falls back to the full appId when no game id can be extracted.
     */
    private fun gameId(appId: String): String =
        runCatching { ContainerUtils.extractGameIdFromContainerId(appId).toString() }
            .getOrDefault(appId)

    internal fun gameName(appId: String): String =
        runCatching { ContainerUtils.resolveGameName(appId) }.getOrDefault("Unknown")

    private fun storeId(appId: String): String? =
        runCatching {
            OptimizeIdentity.storeId(
                ContainerUtils.extractGameSourceFromContainerId(appId),
                ContainerUtils.extractGameIdFromContainerId(appId),
                appId,
            )
        }.getOrNull()

    private fun gameBuild(appId: String, install: File?): String? =
        runCatching {
            OptimizeIdentity.build(
                ContainerUtils.extractGameSourceFromContainerId(appId),
                ContainerUtils.extractGameIdFromContainerId(appId),
                install,
            )
        }.getOrNull()

    internal fun gameJson(appId: String): JSONObject =
        JSONObject().apply {
            put("store", storeName(appId))
            // store_id is omitted entirely when it cannot be resolved.
            storeId(appId)?.let { put("store_id", it) }
            put("app_id", gameId(appId))
            put("name", gameName(appId))
        }

    private val engineHints = ConcurrentHashMap<String, Hint>()

    // Detects the engine of an install once and caches the result by its absolute path.
    private fun engineHint(install: File?): Hint? {
        install ?: return null
        engineHints[install.absolutePath]?.let { return it }
        val engine = runCatching { EngineHint.detect(install) }.getOrNull()
        val meta = when (engine) {
            "unity" -> runCatching { EngineHint.unityMeta(install) }.getOrNull()
            "unreal" -> runCatching { EngineHint.unrealProject(install) }
                .getOrNull()
                ?.let { EngineHint.Meta(null, null, it) }
            else -> null
        }
        // Two callers racing on the same path may both run detection. The later result overwrites
        // the earlier one.
        return Hint(engine, meta).also { engineHints[install.absolutePath] = it }
    }

    internal fun eventDevice(): JSONObject =
        JSONObject().apply {
            put("model", Build.MODEL)
            put("manufacturer", Build.MANUFACTURER)
            put("soc_model", HardwareUtils.getSOCName() ?: JSONObject.NULL)
            put("device_id_hash", deviceIdHash())
        }

    private fun event(
        appId: String,
        eventName: String,
        state: OptimizeLocalState?,
        profile: OptimizeProfile?,
        hintClass: String? = null,
        cardKind: String? = null,
        rungId: String? = null,
        unverified: Boolean = false,
        extraPayload: JSONObject? = null,
    ) {
        val rulesVersion = state?.lastRulesVersion
        // Capture the timestamp and rules version before launching, so the event records when it
        // happened rather than when the IO thread gets to it.
        val occurredAt = System.currentTimeMillis()
        scope.launch {
            val payload = JSONObject().apply {
                put("event", eventName)
                put("time", occurredAt)
                put("rules_version", rulesVersion ?: JSONObject.NULL)
                put("device", eventDevice())
                put("game", gameJson(appId))
                put(
                    "opti",
                    JSONObject().apply {
                        // Unverified cards are reported as not applied.
                        put("applied", !unverified)
                        // An explicit hint class wins over the profile's class. With neither, the
                        // key is sent as JSON null rather than dropped.
                        put("class", hintClass ?: profile?.cls ?: JSONObject.NULL)
                        cardKind?.let { put("card_kind", it) }
                        rungId?.let { put("rung_id", it) }
                    },
                )
                extraPayload?.let { put("extra", it) }
            }
            OptimizeApiClient.event(payload, eventName)
        }
    }

    private fun cardEvent(appId: String, eventName: String, state: OptimizeLocalState?, card: OptimizeCard, profile: OptimizeProfile? = card.profile) {
        // The card's own class is preferred, then the class from its metrics.
        event(appId, eventName, state, profile, card.cls ?: card.metrics?.cls, card.kind, card.rungId, card.unverified)
    }

    fun cardShown(request: CardRequest) {
        cardEvent(request.appId, "card_shown", null, request.card)
    }

    fun signInRequired(appId: String) = event(appId, "signin_required", null, null)

    internal fun refreshHz(context: Context): Double? =
        runCatching { (context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)?.getDisplay(Display.DEFAULT_DISPLAY)?.refreshRate?.toDouble() }.getOrNull()

    private fun ramMb(context: Context): Long {
        val info = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.getMemoryInfo(info)
        // totalMem is in bytes, so this yields MiB, e.g. 8_589_934_592 / 1_048_576 = 8192. If the
        // service is unavailable, info keeps its default totalMem of 0, and the result is 0.
        return info.totalMem / 1_048_576
    }

    private fun gpuName(context: Context): String =
        runCatching { GPUInformation.getRenderer(context) }.getOrNull().orEmpty()

    // 0 means the limiter is off.
    internal fun fpsLimit(container: Container): Int =
        if (parseBooleanExtra(container.getExtra("fpsLimiterEnabled")) ?: true) {
            parsePositiveFpsLimit(container.getExtra("fpsLimiterTarget")) ?: 60
        } else {
            0
        }

    internal fun userFpsLimit(container: Container, ladder: ProfileLadder): Int =
        OptimizeTarget.userFpsCap(ladder, fpsLimit(container), 60)
}
