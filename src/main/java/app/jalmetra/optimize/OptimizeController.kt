package app.jalmetra.optimize

import android.app.ActivityManager
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.Display
import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.billing.Membership
import app.jalmetra.data.GameSource
import app.jalmetra.powercontrol.PowerManager
import app.jalmetra.powercontrol.metrics.CpuClusterLayout
import app.jalmetra.powercontrol.metrics.SessionPerfSampler
import app.jalmetra.service.SteamService
import app.jalmetra.ui.component.parseBooleanExtra
import app.jalmetra.ui.component.parsePositiveFpsLimit
import app.jalmetra.ui.screen.support.SupportGameFiles
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.utils.AppExitRecorder
import app.jalmetra.utils.ContainerUtils
import app.jalmetra.utils.HardwareUtils
import app.jalmetra.utils.OptimizeState
import app.jalmetra.utils.SessionSeries
import com.winlator.container.Container
import com.winlator.core.GPUInformation
import com.winlator.core.KeyValueSet
import com.winlator.core.envvars.EnvVars
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * Optimize mode: the rung loop.
 */
object OptimizeController {
    private const val DEFAULT_FPS_LIMIT = 60
    private const val FIRST_OFFER_BUDGET_MS = 8000L
    private const val MAX_NO_CHANGE_STREAK = 2
    private const val MAX_RESETS = 3
    private const val NEXT_RUNG_EXIT_BUDGET_MS = 20000L
    private const val NEXT_RUNG_LAUNCH_BUDGET_MS = 10000L
    private const val TAG = "Optimize"

    internal val NOTHING_STATUSES = setOf("no_rule", "not_settings", "exhausted")

    val mutex = Mutex()
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Running jobs by key.
    internal val inflight = ConcurrentHashMap<String, Job>()

    val cardRequest = MutableStateFlow<CardRequest?>(null)
    val revision = MutableStateFlow(0)

    // The app-wide entitlement record, loaded lazily from PrefManager.
    private val entitlementLock = Any()
    private var lastEntitlementCache: Entitlement? = null
    private var lastEntitlementAtCache = 0L
    private var accountChangedAtCache = 0L
    private var lastEntitlementLoaded = false

    /**
     * Callers must hold entitlementLock. Each saved value is read under its own runCatching, so an
     * unreadable or malformed one leaves null or 0 while the others still load. The loaded flag is
     * set even then, so a failed read is not retried.
     */
    private fun loadEntitlementLocked() {
        if (lastEntitlementLoaded) return
        lastEntitlementCache = runCatching {
            PrefManager.optimizeLastEntitlementJson.takeIf { it.isNotEmpty() }
                ?.let { Entitlement.fromJson(JSONObject(it)) }
        }.getOrNull()
        lastEntitlementAtCache = runCatching { PrefManager.optimizeLastEntitlementAt }.getOrDefault(0L)
        accountChangedAtCache = runCatching { PrefManager.optimizeAccountChangedAt }.getOrDefault(0L)
        lastEntitlementLoaded = true
    }

    val lastEntitlement: Entitlement?
        get() = synchronized(entitlementLock) { loadEntitlementLocked(); lastEntitlementCache }

    val accountChangedAt: Long
        get() = synchronized(entitlementLock) { loadEntitlementLocked(); accountChangedAtCache }

    // The entitlement to show: the state's own, combined with the app-wide record and the last
    // account change — see orAppWide.
    fun shownEntitlement(state: OptimizeLocalState?): Entitlement? = synchronized(entitlementLock) {
        loadEntitlementLocked()
        orAppWide(state?.entitlement, state?.entitlementCheckedAt ?: 0L, lastEntitlementCache, lastEntitlementAtCache, accountChangedAtCache)
    }

    /**
     * The newer of the state's entitlement and the app-wide record; a record checked before the
     * last account change belongs to the previous account and is left out.
     */
    private fun orAppWide(
        stateEntitlement: Entitlement?,
        stateCheckedAt: Long,
        appWide: Entitlement?,
        appWideAt: Long,
        accountChangedAt: Long,
    ): Entitlement? = listOf(stateEntitlement to stateCheckedAt, appWide to appWideAt)
        .filter { (entitlement, at) -> entitlement != null && !predatesAccountChange(at, accountChangedAt) }
        .maxByOrNull { it.second }
        ?.first

    // A non-null entitlement becomes the app-wide record and is saved.
    internal fun rememberEntitlement(entitlement: Entitlement?) {
        if (entitlement == null) return
        val now = System.currentTimeMillis()
        synchronized(entitlementLock) {
            loadEntitlementLocked()
            lastEntitlementCache = entitlement
            lastEntitlementAtCache = now
        }
        // The cache is updated first and saved outside the lock. If saving fails, only the
        // in-memory record holds the new entitlement until restart.
        runCatching {
            PrefManager.optimizeLastEntitlementJson = entitlement.toJson().toString()
            PrefManager.optimizeLastEntitlementAt = now
        }.onFailure { Timber.tag(TAG).w(it, "Saving the last entitlement failed") }
    }

    // An account change forgets the app-wide record and stores the current plan.
    fun onAccountChanged() {
        markAccountChanged(forgetAppWide = true)
        // A null plan key is stored as "", which onPlanRefreshed treats as no known plan, so the
        // next refresh will not count as an account change.
        runCatching { PrefManager.optimizeLastPlan = Membership.planKey() ?: "" }
    }

    // A changed plan counts as an account change, unless no plan was known before.
    fun onPlanRefreshed(plan: String) {
        val previous = runCatching { PrefManager.optimizeLastPlan }.getOrDefault("")
        if (previous == plan) return
        runCatching { PrefManager.optimizeLastPlan = plan }
        // Going from "" to a real plan is the first plan seen, not a switch. Going from a plan to
        // "" does count.
        if (previous.isNotEmpty()) markAccountChanged(forgetAppWide = false)
    }

    private fun markAccountChanged(forgetAppWide: Boolean) {
        val now = System.currentTimeMillis()
        synchronized(entitlementLock) {
            loadEntitlementLocked()
            accountChangedAtCache = now
            // Only onAccountChanged forgets the app-wide record. A plan change keeps it and only
            // moves the change time.
            if (forgetAppWide) {
                lastEntitlementCache = null
                lastEntitlementAtCache = 0L
            }
        }
        runCatching {
            PrefManager.optimizeAccountChangedAt = now
            if (forgetAppWide) {
                PrefManager.optimizeLastEntitlementJson = ""
                PrefManager.optimizeLastEntitlementAt = 0L
            }
        }.onFailure { Timber.tag(TAG).w(it, "Saving the account change failed") }
        // Bump the revision so observers re-read.
        revision.value = revision.value + 1
    }

    // The last rules version, loaded lazily from PrefManager.
    private var appRulesVersionCache: String? = null
    private var appRulesVersionLoaded = false
    private val rulesVersionLock = Any()

    internal fun appRulesVersion(): String? = synchronized(rulesVersionLock) {
        if (!appRulesVersionLoaded) {
            // An empty saved value means no version.
            appRulesVersionCache = runCatching { PrefManager.optimizeLastRulesVersion.takeIf { it.isNotEmpty() } }.getOrNull()
            // Set even when the read failed, so a broken saved value yields null for the rest of
            // the process.
            appRulesVersionLoaded = true
        }
        appRulesVersionCache
    }

    internal fun rememberRulesVersion(version: String?) {
        // A null version never clears the remembered one.
        if (version == null) return
        synchronized(rulesVersionLock) {
            // Skips the PrefManager write when the cached version already matches. An unloaded
            // cache always writes, even if the stored value is the same.
            if (appRulesVersionLoaded && appRulesVersionCache == version) return
            appRulesVersionCache = version
            appRulesVersionLoaded = true
        }
        runCatching { PrefManager.optimizeLastRulesVersion = version }
            .onFailure { Timber.tag(TAG).w(it, "Saving the last rules version failed") }
    }

    // A game is running while an XEnvironment exists.
    fun isGameRunning(): Boolean = PluviaApp.xEnvironment != null

    fun resetTelemetry() {
        OptimizeState.enabled = false
        OptimizeState.goal = null
        OptimizeState.step = null
        OptimizeState.profileId = null
        OptimizeState.templateId = null
        OptimizeState.applyResult = null
    }

    // Only a pending rung without a revert counts as the active step.
    internal fun telemetry(profile: OptimizeProfile, pending: PendingRung?, applyResult: String?) {
        OptimizeState.enabled = true
        // goal and profileId both carry the profile's wireId.
        OptimizeState.goal = profile.wireId
        OptimizeState.profileId = profile.wireId
        // A pending rung that carries a revert is reported as no step: step and templateId become
        // null.
        val active = pending?.takeIf { it.revert == null }
        OptimizeState.step = active?.rung?.order?.toString()
        OptimizeState.templateId = active?.rung?.rungId
        OptimizeState.applyResult = applyResult
    }

    // Path roots of a container. A non-Steam app has no Steam account id.
    fun roots(context: Context, appId: String, container: Container): PathRoots {
        val wineRoot = File(container.rootDir, ".wine")
        val isSteam = ContainerUtils.extractGameSourceFromContainerId(appId) == GameSource.STEAM
        val steamUserId = if (isSteam) {
            // Any failure reading the Steam id yields null, like a non-Steam app.
            runCatching { SteamService.userSteamId?.accountID }.getOrNull()
        } else null
        // If the install root cannot be resolved it is null, and the other roots are still built.
        val installRoot = runCatching { SupportGameFiles.installRoot(context, appId) }.getOrNull()
        return PathRoots(
            installRoot,
            wineRoot,
            SupportGameFiles.wineUserHome(wineRoot),
            steamUserId,
        )
    }

    // The evaluation baseline from the run history — see OptimizeJudge.baselineOf.
    fun baselineRun(container: Container): Metrics? = OptimizeJudge.baselineOf(runsNewestFirst(container))

    // The saved runs, newest first; unreadable files are skipped.
    internal fun runsNewestFirst(container: Container): Sequence<JSONObject> {
        // listFiles returns null when the runs directory is missing or unreadable, giving an empty
        // sequence.
        val files = File(container.rootDir, ".jalmetra/runs").listFiles { f -> f.name.endsWith(".json") }
            ?: return emptySequence()
        // Files are ordered by name, descending. Each file is read only when the sequence reaches
        // it, so a caller that stops early skips the rest.
        return files.sortedByDescending { it.name }.asSequence().mapNotNull {
            runCatching { JSONObject(it.readText()) }.getOrNull()
        }
    }

    private val engineHints = ConcurrentHashMap<String, Hint>()

    // ---- game identity, device and events ----------------------------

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

    /** Builds and records a telemetry event; a failure is only logged. */
    private fun event(
        appId: String,
        name: String,
        state: OptimizeLocalState?,
        profile: OptimizeProfile?,
        cls: String? = null,
        kind: String? = null,
        rung: String? = null,
        unverified: Boolean = false,
        extra: JSONObject? = null,
    ) {
        // Any failure is logged and swallowed, so telemetry never breaks the caller.
        try {
            // A null rules version falls back to the app's rules version.
            val event = OptimizeEvents.event(
                name,
                gameJson(appId),
                profile,
                cls,
                kind,
                rung,
                state?.lastRulesVersion ?: appRulesVersion(),
                System.currentTimeMillis(),
                unverified,
                extra,
            )
            OptimizeEvents.record(event) { eventDevice() }
        } catch (e: CancellationException) {
            // Cancellation propagates instead of being logged as a recording failure.
            throw e
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "Optimize: recording $name failed")
        }
    }

    internal fun cardEvent(appId: String, eventName: String, state: OptimizeLocalState?, card: OptimizeCard, profile: OptimizeProfile? = card.profile) {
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

    internal fun userFpsLimit(container: Container, ladder: ProfileLadder?): Int =
        OptimizeTarget.userFpsCap(ladder, fpsLimit(container), 60)

    // ---- next-rung request ------------------------------------------

    /**
     * Build the full recommendation-request body: game, device, profile, the previous
     * card's action, the baseline verdict, metrics, container settings and ladder state.
     * [dryRun] marks a replay; it withholds the card action.
     */
    fun nextRungBody(
        context: Context,
        appId: String,
        container: Container,
        state: OptimizeLocalState,
        profile: OptimizeProfile,
        ladder: ProfileLadder,
        baseline: Metrics?,
        dryRun: Boolean,
        series: SessionSeries?,
    ): JSONObject {
        val data = ContainerUtils.toContainerData(container)
        // Any failure to resolve the install root becomes null, which engineHint and gameBuild
        // then receive.
        val installRoot = runCatching { SupportGameFiles.installRoot(context, appId) }.getOrNull()
        val hint = engineHint(installRoot)

        return JSONObject().apply {
            put("schema", 1)
            put("app_version_code", 32)
            // True only for a dry-run replay: real-rung bodies omit the key.
            if (dryRun) put("dry_run", true)
            put("game", gameJson(appId).apply {
                // The real store ids; a failure here leaves them out.
                runCatching {
                    OptimizeIdentity.putStoreIds(
                        this,
                        ContainerUtils.extractGameSourceFromContainerId(appId),
                        ContainerUtils.extractGameIdFromContainerId(appId),
                    )
                }
                // An unknown build is sent as an explicit null, while an unknown engine is
                // omitted.
                put("build", gameBuild(appId, installRoot) ?: JSONObject.NULL)
                // The launched binary.
                put("exe", container.executablePath ?: "")
                put("anticheat", JSONArray(OptimizeFiles.anticheat(container).orEmpty()))
                // Engine detection results, only when known.
                hint?.engine?.let { put("engine", it) }
                hint?.meta?.let { meta ->
                    put("engine_meta", JSONObject().apply {
                        meta.company?.let { put("company", it) }
                        meta.product?.let { put("product", it) }
                        meta.project?.let { put("project", it) }
                    })
                }
            })
            put("device", JSONObject().apply {
                put("model", Build.MODEL)
                put("manufacturer", Build.MANUFACTURER)
                put("soc_model", HardwareUtils.getSOCName() ?: JSONObject.NULL)
                put("gpu_name", gpuName(context))
                put("ram_mb", ramMb(context))
                put("android_sdk", Build.VERSION.SDK_INT)
                // Without a baseline, both capability flags report false.
                put("proc_stat_real", baseline?.procStatReal ?: false)
                put("thermal_reporting", baseline?.thermalReporting ?: false)
                // The baseline's rate is preferred, then a live read. If neither is known, the key
                // is sent as JSON null rather than left out.
                put("refresh_hz", baseline?.refreshHz ?: refreshHz(context) ?: JSONObject.NULL)
                put("device_id_hash", deviceIdHash())
                // CPU cluster topology. Absent when undetectable.
                runCatching { CpuClusterLayout.device() }.getOrNull()?.let { clusters ->
                    put(
                        "cpu_clusters",
                        JSONArray().apply {
                            for (cluster in clusters) {
                                // Each cluster is sent as its core list plus its kind.
                                put(JSONObject().put("cores", JSONArray(cluster.cores)).put("kind", cluster.kind))
                            }
                        },
                    )
                }
                // Power-control capability of the container.
                // Absent entirely when the capability read fails.
                runCatching { PowerManager.powerControlCapability(container.rootDir) }
                    .getOrNull()
                    ?.let { put("power_control", it) }
            })
            put("profile", profile.wireId)
            // The previous card's action; a dry-run replay sends null.
            put("card_action", (if (dryRun) null else state.cardAction) ?: JSONObject.NULL)
            // The verdict exists only when there is a baseline. Without one, gpu_work_scaling has
            // nothing to ride on and is dropped. JSONObject.put returns the same object, so the
            // reassignment keeps that instance.
            var verdict = baseline?.toVerdictJson()
            // The previous card's gpu_work_scaling rides on the verdict when known.
            val gpuWork = state.gpuWorkScaling
            if (verdict != null && gpuWork != null) {
                verdict = verdict.put("gpu_work_scaling", gpuWork.toDouble())
            }
            put("verdict", verdict ?: JSONObject.NULL)
            put("metrics", metricsBlock(baseline, state, container, context, series))
            val dxwrapperConfig = JSONObject()
            // Each entry's first element is the key and its second the value. A repeated key keeps
            // its last value, since put replaces.
            for (line in KeyValueSet(data.dxwrapperConfig)) dxwrapperConfig.put(line[0], line[1])
            put("container", JSONObject().apply {
                put("display_server", data.displayServer)
                put("dxwrapper", data.dxwrapper)
                put("executable_path", data.executablePath)
                put("screen_size", container.screenSize)
                put("fps_limit", fpsLimit(container))
                put("emulator", data.emulator)
                put("fex_preset", data.fexcorePreset)
                // The container's env vars as a key/value object.
                val envVars = JSONObject()
                val containerEnv = EnvVars(data.envVars)
                // Unlike dxwrapper_config, values come from EnvVars lookups. A repeated name
                // leaves one entry.
                for (key in containerEnv) envVars.put(key, containerEnv.get(key))
                put("env_vars", envVars)
                put("dxwrapper_config", dxwrapperConfig)
                put("graphics_driver_config", data.graphicsDriverConfig)
            })
            put("ladder", JSONObject().apply {
                put("state", ladder.state.wireId)
                put("kept", JSONArray().apply {
                    // Kept rungs are sent as rung_id/version pairs.
                    for (v in ladder.kept) put(JSONObject().put("rung_id", v.rungId).put("version", v.version))
                })
                put("tried", JSONArray().apply {
                    for (t in ladder.tried) put(t.toJson())
                })
                // Rungs skipped for this ask; sent only when there are any.
                val pins = OptimizeCards.requestSkipped(state, ladder, System.currentTimeMillis())
                if (pins.isNotEmpty()) {
                    put("skipped", JSONArray().apply { for (p in pins) put(p.toJson()) })
                }
                // Sent only when the cap is preferred.
                if (state.capPreferred) put("prefer", "cap")
            })
        }
    }


    // ---- outcome JSON builder ----------------------------------------

    /**
     * baseline の report JSON に refresh_hz / cap / gameplay_s などを足す。
     * Metrics に refresh Hz が無ければ端末から取り、それも無ければ null を入れる。
     */
    private fun metricsBlock(
        baseline: Metrics?,
        state: OptimizeLocalState,
        container: Container,
        context: Context,
        /** baseline と同じ gameplaySec の series だけ添付する。 */
        series: SessionSeries? = null,
    ): Any {
        // With no baseline the block is JSON null, not an empty object.
        if (baseline == null) return JSONObject.NULL
        val json = baseline.toReportJson()
        // Falls back to the device rate when Metrics has none; JSON null is written explicitly so
        // refresh_hz is always present.
        val hz = baseline.refreshHz
            ?: refreshHz(context)
            ?: JSONObject.NULL
        return json.put("refresh_hz", hz)
            .put("cap", fpsLimit(container))
            .put("gameplay_s", baseline.gameplaySec)
            .also { v ->
                state.gpuWorkScaling?.let { v.put("gpu_work_scaling", it) }
                // Series is attached only when its gameplaySec equals the baseline's, so samples
                // from a different play span never enter this block.
                if (series != null && series.gameplaySec == baseline.gameplaySec) {
                    series.putInto(v)
                }
            }
    }

    /** outcome レポートの本体を組み立てる。null の任意項目はキーごと省略する。 */
    internal fun outcomeBody(
        appId: String,
        profile: OptimizeProfile,
        rungId: String,
        version: String,
        before: Metrics?,
        after: Metrics?,
        result: String,
        leversOk: Int,
        leversFailed: List<Int>,
        crash: Metrics? = null,
        appliedOps: Int? = null,
        skippedOps: Int? = null,
        /** 0 以下は出さない。 */
        missingFiles: Int? = null,
        judgeReason: String? = null,
        excludedWindows: List<Int> = emptyList(),
        gpuWorkScaling: Double? = null,
        fpsLimit: Int? = null,
        userFpsCap: Int? = null,
    ): JSONObject = JSONObject().apply {
        put("schema", 1)
        put("app_version_code", 32)
        // Random per call, so rebuilding the same outcome yields a different id.
        put("outcome_id", UUID.randomUUID().toString())
        put("rung_id", rungId)
        put("version", version)
        put("profile", profile.wireId)
        put("game", gameJson(appId))
        put("before", before?.toReportJson() ?: JSONObject.NULL)
        // after に除外窓を付記する（空なら付けない）。
        put(
            "after",
            after?.toReportJson()?.apply {
                // excluded_windows only rides on a non-null after; with after null these windows
                // are dropped.
                if (excludedWindows.isNotEmpty()) put("excluded_windows", JSONArray(excludedWindows))
            } ?: JSONObject.NULL,
        )
        put("result", result)
        judgeReason?.let { put("judge_reason", it) }
        gpuWorkScaling?.let { put("gpu_work_scaling", it) }
        OptimizeServer.putLimits(this, fpsLimit, userFpsCap)
        put("apply", JSONObject().apply {
            // One failed lever marks the whole apply "failed", whatever leversOk says.
            put("result", if (leversFailed.isEmpty()) "ok" else "failed")
            put("levers_ok", leversOk)
            put("levers_failed", JSONArray(leversFailed))
            appliedOps?.let { put("applied_ops", it) }
            skippedOps?.let { put("skipped_ops", it) }
            missingFiles?.takeIf { it > 0 }?.let { put("missing_files", it) }
        })
        // exit_reason is always written, as null if absent, while crash_kind, crash_code and
        // crash_hash are omitted when null.
        put("crash", if (crash != null) JSONObject()
            .put("exit_reason", crash.exitReason ?: JSONObject.NULL)
            .put("gameplay_s", crash.gameplaySec)
            .apply {
                crash.crashKind?.let { put("crash_kind", it) }
                crash.crashCode?.let { put("crash_code", it) }
                crash.crashHash?.let { put("crash_hash", it) }
            }
        else JSONObject.NULL)
    }

    /** device_id_hash = optimize デバイス ID の sha256。 */
    private fun deviceIdHash(): String = OptimizeFiles.sha256(PrefManager.optimizeDeviceId.toByteArray())

    /** 端末情報の device オブジェクト。 */
    private fun deviceJson(context: Context): JSONObject = JSONObject()
        .put("model", Build.MODEL)
        .put("soc_model", HardwareUtils.getSOCName() ?: JSONObject.NULL)
        .put("gpu_name", gpuName(context))
        .put("device_id_hash", deviceIdHash())

    // ---- persistence helpers ------------------------------------------

    /** outcome キューは直近 50 件に制限する。 */
    internal fun OptimizeLocalState.queued(
        report: JSONObject,
    ): OptimizeLocalState = copy(
        outcomeQueue = (outcomeQueue + report).takeLast(50),
    )

    @JvmName("queuedReport")
    internal fun queued(state: OptimizeLocalState, report: JSONObject): OptimizeLocalState = state.queued(report)

    /**
     * Appends the attempt and keeps the newest 200, dropping the oldest first.
     */
    private fun ProfileLadder.triedWith(
        rungId: String,
        version: String,
        result: String,
        reason: String? = null,
    ): ProfileLadder = copy(
        // 直近 200 件に制限する。
        tried = (tried + TriedRung(rungId, version, result, reason)).takeLast(200),
    )

    /**
     * An undo report carries no after metrics and no failed levers, so its apply result is always
     * "ok".
     */
    private fun undoReport(
        appId: String,
        profile: OptimizeProfile,
        rungId: String,
        version: String,
        baseline: Metrics?,
        levers: Int,
    ): JSONObject = outcomeBody(
        appId, profile, rungId, version, baseline, null, "undo", levers, emptyList(),
    )


    /**
     * Send queued outcome reports. Judgements from the acks are applied to local state, and a
     * changed card is published. Stops at the first item that is not acknowledged, so the
     * reports go out in order.
     */
    suspend fun flush(context: Context, appId: String, store: OptimizeStore, graphicsDriverConfig: String?) {
      try {
        // Snapshot the queue under the lock, then post without holding it, so other callers are
        // not blocked on network calls.
        val queue = mutex.withLock { store.read().outcomeQueue }
        if (queue.isEmpty()) return
        val device = deviceJson(context)
        val acked = mutableSetOf<String>()
        val judged = mutableListOf<Pair<JSONObject, ServerJudgement>>()
        var shownEntitlement: Entitlement? = null

        for (item in queue) {
          // Parsing the string gives a separate object, so adding device and container does not
          // alter the queued item.
          val body = JSONObject(item.toString())
          body.put("device", device)
          if (graphicsDriverConfig != null && !body.has("container")) {
            body.put("container", JSONObject().put("graphics_driver_config", graphicsDriverConfig))
          }
          // A missing ack stops the loop; that item and all later ones stay queued for the next
          // flush, keeping order.
          val ack = OptimizeApi.postOutcome(body) ?: break
          acked.add(item.optString("outcome_id"))
          // The last entitlement seen in this batch wins.
          ack.entitlement?.let { shownEntitlement = it }
          ack.judgement?.let { judged.add(item to it) }
        }
        if (acked.isEmpty()) return

        rememberEntitlement(shownEntitlement)
        var request: CardRequest? = null

        mutex.withLock {
          var state = store.read()
          val priorCard = state.card
          // Undo and did-not-take reports are not applied.
          for ((report, judgement) in judged) {
            val profile = OptimizeProfile.fromWire(optStringOrNull(report, "profile"))
              .takeIf { it != OptimizeProfile.OFF } ?: continue
            val rungId = optStringOrNull(report, "rung_id") ?: continue
            if (report.optString("result") == "undo" ||
              report.optString("result") == "did_not_take") continue
            state = OptimizeServer.applyJudgement(state, profile, rungId, judgement, OptimizeServer.afterOf(report))
            Timber.tag("Optimize").i(
              "Optimize: server judged $rungId ${judgement.result} (${judgement.reason ?: "no reason"}), local ${report.optString("result")}",
            )
          }
          // Filter the freshly read queue rather than the snapshot, so reports queued during
          // posting are kept.
          val remainingQueue = state.outcomeQueue.filterNot { it.optString("outcome_id") in acked }
          store.write(
            state.copy(
              entitlement = shownEntitlement ?: state.entitlement,
              entitlementCheckedAt = if (shownEntitlement != null) System.currentTimeMillis() else state.entitlementCheckedAt,
              outcomeQueue = remainingQueue,
            ),
          )

          // Publish the card if applying the judgements changed it.
          val current = state.card
          if (current != null && current != priorCard) {
            request = CardRequest(appId, current, shownEntitlement ?: shownEntitlement(state))
          }
        }

        // Publish after releasing the lock; a request is built only when the card changed.
        request?.let {
          cardRequest.value = it
          revision.value++
        }
        // A new entitlement always bumps the revision; a pending card request for this game
        // takes it over only if the request is unchanged in the meantime.
        shownEntitlement?.let { entitlement ->
          cardRequest.value?.takeIf { it.appId == appId && it.entitlement != entitlement }?.let {
            // If another writer replaced the request meanwhile, this does nothing and their
            // request stands.
            cardRequest.compareAndSet(it, it.copy(entitlement = entitlement))
          }
          revision.value++
        }
      } catch (e: CancellationException) {
        // Rethrow so coroutine cancellation is not swallowed by the catch below.
        throw e
      } catch (e: Exception) {
        Timber.tag("Optimize").w(e, "Flushing outcome reports failed")
      }
    }

    // ---- asking and storing the next rung ----------------------------

    /** Rung identity of a container: executable, DX wrapper and the sent FPS limit. */
    internal fun prefetchKey(container: Container): PrefetchKey {
        val data = ContainerUtils.toContainerData(container)
        return PrefetchKey(data.executablePath, data.dxwrapper, fpsLimit(container))
    }

    /**
     * Whether the ladder would ask the server for another rung now.
     */
    internal fun wouldAsk(state: OptimizeLocalState, ladder: ProfileLadder, nowMillis: Long): Boolean =
        OptimizeLadders.wouldAsk(state, ladder, Membership.isMember, nowMillis, accountChangedAt)

    /**
     * Marks the profile's ladder done when [baseline], what this machine
     * measured for the game, already meets the target; null otherwise.
     */
    internal fun doneAtBaseline(
        appId: String,
        state: OptimizeLocalState,
        profile: OptimizeProfile,
        baseline: Metrics?,
        refreshHz: Double?,
        fpsCap: Int,
        withCard: Boolean = true,
    ): OptimizeLocalState? {
        val ladder = state.ladder(profile)
        // Returns null and leaves the state untouched when the baseline does not meet the target.
        if (!OptimizeTarget.metAtBaseline(profile, ladder, baseline, refreshHz, fpsCap, state.cardAction)) {
            return null
        }
        val reason = "target already met at the baseline (${baseline?.steadyFps} fps)"
        Timber.tag("Optimize").i("Optimize: ${profile.wireId} $reason; not asking")
        var done = state.withLadder(
            profile,
            ladder.copy(state = LadderState.DONE),
        )
        if (withCard) {
            done = done.copy(card = OptimizeCard(
                kind = "done",
                at = System.currentTimeMillis(),
                gameName = gameName(appId),
                profile = profile,
                before = baseline,
            ))
        }
        event(appId, "done", done, profile, baseline?.cls, if (withCard) "done" else null)
        return done
    }

    private fun track(store: OptimizeStore, what: String, block: suspend () -> Unit) {
        val dir = store.dir.absolutePath
        // Started lazily so the map entry and the completion handler are in place before the block
        // can run and finish.
        val job = scope.launch(start = CoroutineStart.LAZY) { trackJob(block, what) }
        inflight[dir] = job
        // Removes the entry only if it still maps to this job, so a newer job for the same
        // directory keeps its entry.
        job.invokeOnCompletion { inflight.remove(dir, job) }
        job.start()
    }

    /**
     * Applies the server's answer to a next-rung request: stores the
     * prefetched rung, a no-rule hold, or moves the card on.
     */
    internal suspend fun storePrefetch(
        appId: String,
        store: OptimizeStore,
        result: NextRungResult?,
        profile: OptimizeProfile,
        key: PrefetchKey,
        kept: List<String>,
        sentCardAction: String?,
        sentPrefer: Boolean,
        source: String,
    ) {
        // Only an answered request changes anything; any other result returns before the store is
        // read or written.
        val response = (result as? NextRungResult.Answered)?.response ?: return
        rememberEntitlement(response.entitlement)
        rememberRulesVersion(response.effectiveRulesVersion)
        // The mutex makes the read, change and write of the store one step, so two answers for the
        // same store cannot overwrite each other's changes.
        mutex.withLock {
            val now = System.currentTimeMillis()
            val state = store.read()

            var cardAction = state.cardAction
            // The card action is cleared only if it is still the one sent with this request; an
            // action chosen while the request was out stays for the next one.
            if (cardAction == sentCardAction) cardAction = null
            // A null entitlement or rules version in the answer keeps the stored value instead of
            // erasing it.
            val entitlement = response.entitlement ?: state.entitlement
            val rulesVersion = response.effectiveRulesVersion ?: state.lastRulesVersion
            var next = state.copy(
                cardAction = cardAction,
                entitlement = entitlement,
                lastRulesVersion = rulesVersion,
            )

            // A preferred cap that was not sent keeps the rung from being stored.
            val cappedWaitingForALaunch = next.capPreferred && !sentPrefer
            // Once a request has carried the preferred cap, the flag is cleared so it is not sent
            // again.
            if (sentPrefer) next = next.copy(capPreferred = false)

            val ladder = next.ladder(profile)
            val rung = response.takeIf { it.status == "rung" }?.rung
            val prefetched = rung?.let {
                PrefetchedRung(it, now, profile, key, kept, response.effectiveRulesVersion, sentPrefer)
            }
            when {
                // The rung is kept only while this profile is still active, the ladder would still
                // ask and the rung fits the current key and rules; otherwise the next branch logs
                // it as dropped.
                prefetched != null && !cappedWaitingForALaunch &&
                    next.activeProfile == profile &&
                    wouldAsk(next, ladder, now) &&
                    prefetched.isUsable(now, profile, key, ladder, next.lastRulesVersion) -> {
                    next = next.copy(prefetched = prefetched)
                    Timber.tag("Optimize").i("stored next rung ${prefetched.rung.rungId} v${prefetched.rung.version} for the next launch ($source)")
                }
                rung != null -> Timber.tag("Optimize").i("Dropping next rung ${rung.rungId} ($source): the game no longer waits for it")
                response.hasNothing && next.activeProfile == profile && wouldAsk(next, ladder, now) -> {
                    // Nothing to try: hold off asking until the hold runs out
                    // or the rules change.
                    val hold = NoRuleHold.of(response, now)
                    Timber.tag("Optimize").i("Optimize: nothing to try (${hold.status}, $source); not asking again before ${hold.untilMillis} or new rules")
                    next = next.copy(noRule = hold)
                        .withLadder(
                            profile,
                            ladder.copy(
                                state = LadderState.WAITING,
                                lastStatus = hold.status,
                            ),
                        )
                    // Show the no-rule card unless the ladder already reported
                    // nothing to do or another card is showing.
                    if (ladder.lastStatus !in NOTHING_STATUSES && next.card == null) {
                        next = next.copy(card = OptimizeCard("no_rule", now, gameName(appId), profile))
                    }
                }
            }

            // Move a card for this profile on to what the new answer says.
            var waiting: OptimizeCard? = null
            var updated: OptimizeCard? = null
            next.card?.let { card ->
                if (card.profile == profile) {
                    OptimizeCards.afterNextAnswer(card, response.status)?.let { newer ->
                        next = next.copy(card = newer)
                        Timber.tag("Optimize").i("Optimize: ${card.kind} card now ${newer.kind}${if (newer.nothingNext) " with nothing next" else ""} (${response.status}, $source)")
                        waiting = card
                        updated = newer
                    }
                }
            }
            store.write(next)
            // Copied into a val because a var assigned inside a lambda cannot be smart-cast to
            // non-null.
            val newer = updated
            if (waiting != null && newer != null) {
                // The pending request is moved on only if it still shows the card that this answer
                // replaced.
                cardRequest.value?.let { req ->
                    if (req.appId == appId && req.card == waiting) cardRequest.value = req.copy(card = newer)
                }
            }
        }
    }

    // ---- switching profiles -------------------------------------------

    /**
     * Reverts the pending and applied kept rungs that the switch plan names, then puts the
     * target's kept rungs back. The Boolean is false when a revert failed or a reapply was
     * deferred.
     */
    internal suspend fun reconcile(
        context: Context,
        appId: String,
        container: Container,
        store: OptimizeStore,
        state: OptimizeLocalState,
        target: OptimizeProfile?,
        onProgress: (Float, String) -> Unit = { _, _ -> },
    ): Pair<OptimizeLocalState, Boolean> {
        val plan = SwitchPlan.of(state, target)
        if (plan.isEmpty) {
            // An empty plan leaves the state untouched and counts as success.
            return state to true
        }
        var ok = true
        var cur = state

        for (profile in plan.revertPending) {
            val ladder = cur.ladder(profile)
            val pending = ladder.pending ?: continue
            // On failure the rung directory and ladder entry stay as they were, and the loop moves
            // on to the next profile.
            if (!OptimizeReverter.revertLevers(context, container, pending.levers)) {
                ok = false
                continue
            }
            store.dropRungDir(profile, pending.rung.rungId)
            // The pending rung's baseline only counts when it carried a revert.
            val baseline = (if (pending.revert != null) pending.baseline else null) ?: ladder.baselineOverride
            cur = cur.withLadder(profile, ladder.copy(pending = null, baselineOverride = baseline))
        }

        for ((profile, rungId) in plan.revertKept) {
            val ladder = cur.ladder(profile)
            // Only applied kept rungs are reverted; an unknown or already unapplied rungId is
            // skipped.
            val kept = ladder.kept.firstOrNull { it.rungId == rungId && it.applied } ?: continue
            if (!OptimizeReverter.revertLevers(context, container, kept.levers)) {
                ok = false
                continue
            }
            store.dropRungDir(profile, rungId)
            cur = cur.withLadder(
                profile,
                ladder.copy(kept = ladder.kept.map { if (it === kept) it.copy(applied = false) else it }),
            )
        }

        // Reapply runs only after every revert succeeded; with no target there is nothing to put
        // back, so the partly reverted state is returned as is.
        if (!ok || target == null) {
            return cur to ok
        }

        for (rungId in plan.reapply) {
            // The ladder is read again each pass because earlier passes replace it in cur.
            val ladder = cur.ladder(target)
            val kept = ladder.kept.firstOrNull { it.rungId == rungId && !it.applied } ?: continue
            val rung = Rung.parse(kept.rung)
            if (rung == null) {
                // A rung that no longer parses is dropped from the kept list without failing the
                // result.
                cur = cur.withLadder(target, ladder.copy(kept = ladder.kept - kept))
                continue
            }
            val outcome = OptimizeApplier.apply(
                context,
                container,
                roots(context, appId, container),
                store.rungDir(target, rungId),
                rung,
                reapply = true,
                onProgress = onProgress,
            )
            when (outcome) {
                is ApplyOutcome.Applied -> {
                    val back = kept.copy(
                        appliedAt = System.currentTimeMillis(),
                        levers = outcome.levers,
                        applied = true,
                    )
                    cur = cur.withLadder(
                        target,
                        ladder.copy(kept = ladder.kept.map { if (it === kept) back else it }),
                    )
                }
                is ApplyOutcome.Failed -> {
                    Timber.tag(TAG).w("Putting ${rung.rungId} back failed: ${outcome.reason}; dropping it")
                    cur = cur.withLadder(target, ladder.copy(kept = ladder.kept - kept))
                }
                is ApplyOutcome.Deferred -> {
                    Timber.tag(TAG).i("Putting ${rung.rungId} back deferred: ${outcome.reason}")
                    // The kept rung stays unapplied; later rungs are still tried.
                    ok = false
                }
                is ApplyOutcome.NoOp -> {
                    Timber.tag(TAG).i(
                        "Putting ${rung.rungId} back wrote nothing: values already at or below target or not in the file",
                    )
                    // Marked applied with no levers, so a later revert has nothing to undo.
                    val back = kept.copy(
                        appliedAt = System.currentTimeMillis(),
                        levers = emptyList(),
                        applied = true,
                    )
                    cur = cur.withLadder(
                        target,
                        ladder.copy(kept = ladder.kept.map { if (it === kept) back else it }),
                    )
                }
            }
        }
        return cur to ok
    }

    // ---- launch and lost sessions ---------------------------------------


    suspend fun beforeLaunch(
        context: Context,
        appId: String,
        container: Container,
        onProgress: (Float, String) -> Unit = { _, _ -> },
    ) = withContext(Dispatchers.IO) {
        val store = OptimizeStore(container.rootDir)
        mutex.withLock {
            var state = store.read()
            // The last session's trial, if it was never judged, then the kept rungs the game reset.
            state.activeProfile?.let { profile ->
                state = judgeLostSession(context, appId, container, state, profile)
                state = takeOffFlagged(context, container, store, state, profile, "before launch") ?: state
                val (ladder, reports) = reverifyKept(appId, container, profile, state.ladder(profile))
                state = reports.fold(state.withLadder(profile, ladder), ::queued)
            }
            val (reconciled, ok) = reconcile(context, appId, container, store, state, state.activeProfile, onProgress)
            val launched = if (ok) armPrefetched(context, appId, container, store, reconciled) else reconciled
            store.write(launched)
            // The session runs with this goal and its rung on trial (OptimizeState).
            launched.activeProfile?.let { telemetry(it, launched.ladder(it).pending, null) } ?: resetTelemetry()
        }
        flushBeforeLaunch(context, appId, store, container)
    }

    /**
     * Puts the rung asked for at the last exit ([PrefetchedRung], checked again first) on trial for
     * this launch: applied, it is the ladder's pending rung; one that failed or wrote nothing is
     * tried with that result and its outcome reported. A deferred apply waits for a later launch.
     */
    private suspend fun armPrefetched(
        context: Context,
        appId: String,
        container: Container,
        store: OptimizeStore,
        state: OptimizeLocalState,
    ): OptimizeLocalState {
        val profile = state.activeProfile ?: return state
        val prefetched = state.prefetched ?: return state
        val ladder = state.ladder(profile)
        val now = System.currentTimeMillis()
        val next = state.copy(prefetched = null)
        if (!wouldAsk(state, ladder, now) || !prefetched.isUsable(now, profile, prefetchKey(container), ladder, state.lastRulesVersion)) {
            return next
        }
        val rung = prefetched.rung
        val baseline = ladder.baselineOverride ?: baselineRun(container)
        val outcome = OptimizeApplier.apply(context, container, roots(context, appId, container), store.rungDir(profile, rung.rungId), rung, now)
        val result = when (outcome) {
            is ApplyOutcome.Applied -> {
                event(appId, OptimizeEvents.APPLY_OK, next, profile, rung = rung.rungId)
                val pending = PendingRung(rung, now, baseline, 0, outcome.levers, appliedOps = outcome.appliedOps, skippedOps = outcome.skippedOps)
                return next.withLadder(profile, ladder.copy(pending = pending))
            }
            is ApplyOutcome.Deferred -> return state
            is ApplyOutcome.Failed -> OptimizeJudge.APPLY_FAILED.also { event(appId, OptimizeEvents.APPLY_FAILED, next, profile, rung = rung.rungId) }
            is ApplyOutcome.NoOp -> if (OptimizeLadders.allFilesMissing(rung, outcome.missingFiles)) OptimizeJudge.FILE_MISSING else OptimizeJudge.NO_OP
        }
        val failed = outcome as? ApplyOutcome.Failed
        val report = outcomeBody(
            appId, profile, rung.rungId, rung.version, baseline, null, result, failed?.leversOk ?: 0,
            listOfNotNull(failed?.failedIndex), missingFiles = (outcome as? ApplyOutcome.NoOp)?.missingFiles,
        )
        return queued(next, report).withLadder(profile, ladder.triedWith(rung.rungId, rung.version, result, failed?.reason))
    }

    /**
     * Takes the pending rung off when it is flagged for revert. Returns null
     * when reverting its levers failed, so the caller retries next launch.
     */
    internal suspend fun takeOffFlagged(
        context: Context,
        container: Container,
        store: OptimizeStore,
        state: OptimizeLocalState,
        profile: OptimizeProfile,
        moment: String,
    ): OptimizeLocalState? {
        val ladder = state.ladder(profile)
        // Only a pending rung flagged for revert is taken off; an unflagged one goes to
        // judgeLostSession instead.
        val flagged = ladder.pending?.takeIf { it.revert != null } ?: return state
        if (!OptimizeReverter.revertLevers(context, container, flagged.levers)) {
            Timber.tag("Optimize")
                .w("Taking ${flagged.rung.rungId} off failed; trying again next launch")
            // Null tells the caller not to save, so the revert flag stays on disk and the next
            // launch tries again.
            return null
        }
        // The rung directory is dropped only after its levers were reverted, so a failed revert
        // still has its files.
        store.dropRungDir(profile, flagged.rung.rungId)
        Timber.tag("Optimize")
            .i("Optimize: reverted ${flagged.rung.rungId} v${flagged.rung.version} (${flagged.revert}) $moment")
        return state.withLadder(
            profile,
            ladder.copy(pending = null, baselineOverride = flagged.baseline ?: ladder.baselineOverride),
        )
    }

    /** The metrics of the newest run since [sinceMillis] that was a trial of [rungId]. */
    private fun trialRun(container: Container, sinceMillis: Long, rungId: String): Metrics? {
        val files = File(container.rootDir, ".jalmetra/runs")
            .listFiles { f -> f.name.endsWith(".json") } ?: return null
        return files
            .filter { (it.name.removeSuffix(".json").toLongOrNull() ?: 0L) >= sinceMillis }
            .sortedByDescending { it.name.removeSuffix(".json").toLongOrNull() ?: 0L }
            .firstNotNullOfOrNull { file ->
                val run = runCatching { JSONObject(file.readText()) }.getOrNull()
                if (run == null) {
                    null
                } else {
                    val sessionRung = run.optJSONObject("optimize_state")?.optStringOrNull("template_id")
                    if (sessionRung == rungId) Metrics.fromRun(run) else null
                }
            }
    }

    private fun judgeLostSession(
        context: Context,
        appId: String,
        container: Container,
        state: OptimizeLocalState,
        profile: OptimizeProfile,
    ): OptimizeLocalState {
        val ladder = state.ladder(profile)
        // Flagged rungs are left to takeOffFlagged. This only judges a trial that is still live.
        val pending = ladder.pending?.takeIf { it.revert == null } ?: return state
        // A trial that was never started has no session to judge.
        val started = pending.trialStartedAt ?: return state
        val run = trialRun(container, started, pending.rung.rungId)
        // Without a run file, the system's record of a hard exit is the only hint.
        val exit = if (run == null) {
            runCatching { AppExitRecorder.newestHardExit(context, started)?.optStringOrNull("reason") }.getOrNull()
        } else {
            null
        }
        return when (val lost = OptimizeJudge.lostSession(pending.unjudged, run, exit)) {
            is OptimizeJudge.Lost.Crash -> {
                Timber.tag("Optimize")
                    .w(
                        "Optimize: the trial session of ${pending.rung.rungId} was never judged " +
                            "(${lost.after.exitReason}, app exit ${exit ?: "none"}); treating it as a crash",
                    )
                // Clearing the start time and unjudged count stops the same lost session from
                // being judged twice.
                val cleared = pending.copy(trialStartedAt = null, unjudged = 0)
                finish(
                    appId,
                    state,
                    profile,
                    ladder.copy(pending = cleared),
                    cleared,
                    "crash",
                    null,
                    lost.after,
                    refreshHz(context),
                    userFpsLimit(container, ladder),
                    fpsLimit(container),
                )
            }
            is OptimizeJudge.Lost.Again -> {
                Timber.tag("Optimize")
                    .i(
                        "Optimize: the trial session of ${pending.rung.rungId} was never judged; " +
                            "trying it again (${lost.unjudged} unjudged)",
                    )
                state.withLadder(
                    profile,
                    ladder.copy(pending = pending.copy(trialStartedAt = null, unjudged = lost.unjudged)),
                )
            }
        }
    }

    /**
     * Re-checks the file and registry levers of every applied kept rung and
     * re-applies keys the game reset. A rung that keeps getting reset despite a
     * read-only file is marked unstable and reported as not taking.
     */
    private fun reverifyKept(
        appId: String,
        container: Container,
        profile: OptimizeProfile,
        ladder: ProfileLadder,
    ): Pair<ProfileLadder, List<JSONObject>> {
        val reports = mutableListOf<JSONObject>()
        // Indexed by position in kept, matching the index i below. A rung flagged for revert does
        // not shadow keys.
        val shadowed = OptimizeDrift.shadowedKeys(ladder.kept, ladder.pending?.takeIf { it.revert == null })
        val kept = ladder.kept.mapIndexed { i, k ->
            if (!k.applied) return@mapIndexed k
            if (k.levers.none { it.optString("type") == "engine_file" || it.optString("type") == "registry" }) {
                return@mapIndexed k
            }
            val rung = Rung.parse(k.rung)
            var reset = 0
            var readOnlyReset = false
            val levers = k.levers.map { lever ->
                var record = lever
                // A missing or unparsable rung, or an index of -1, gives a null definition.
                val definition = rung?.levers?.getOrNull(record.optInt("index", -1))
                // A failing lever keeps its old record instead of aborting the pass for every
                // rung.
                val checked = try {
                    OptimizeApplier.reverify(container, record, definition, shadowed[i])
                } catch (e: Exception) {
                    Timber.tag("Optimize")
                        .w(e, "Optimize: re-checking ${k.rungId} lever ${record.optInt("index", -1)} failed")
                    null
                }
                if (checked != null) {
                    reset += checked.reset
                    if (checked.reset > 0 && checked.readOnly) readOnlyReset = true
                    record = checked.record
                }
                record
            }
            when {
                reset != 0 -> {
                    Timber.tag("Optimize")
                        .i("Optimize: re-applied ${k.rungId} v${k.version}: $reset keys were reset by the game")
                    // resetCount counts launches in a row with resets, since a launch without any
                    // sets it back to 0.
                    var updated = k.copy(levers = levers, resetCount = k.resetCount + 1)
                    // For example, resets on three launches in a row, with a read-only file reset
                    // on the third, mark the rung unstable. Because of !k.unstable, this is
                    // reported once.
                    if (readOnlyReset && updated.resetCount >= 3 && !k.unstable) {
                        Timber.tag("Optimize")
                            .w(
                                "Optimize: ${k.rungId} v${k.version} reset on ${updated.resetCount} " +
                                    "launches in a row despite a read-only file",
                            )
                        updated = updated.copy(unstable = true)
                        reports.add(
                            outcomeBody(
                                appId,
                                profile,
                                k.rungId,
                                k.version,
                                k.baseline,
                                null,
                                "did_not_take",
                                k.levers.size,
                                emptyList(),
                            ),
                        )
                    }
                    updated
                }
                k.resetCount != 0 -> k.copy(resetCount = 0)
                else -> k
            }
        }
        return ladder.copy(kept = kept) to reports
    }

    // ---- session end ---------------------------------------------------

    /**
     * The card field for the run that just ended, read before the run is judged; null when the
     * state cannot be read.
     */
    fun cardBeforeJudging(container: Container, props: Map<String, Any?>): String? = try {
        val rootDir = container.rootDir
        val state = OptimizeStore(rootDir).read()
        OptimizeCards.cardBeforeJudging(state, Metrics.fromRun(JSONObject(props)), System.currentTimeMillis())
    } catch (e: Exception) {
        Timber.tag("Optimize").w(e, "Reading the card state at exit failed")
        null
    }

    /**
     * How many windows were left out when the run of the pending rung is compared with its
     * baseline; null when no such rung is being judged in this run.
     */
    private fun windowsExcluded(
        context: Context?,
        container: Container,
        props: Map<String, Any?>,
    ): Int? {
        val rootDir = container.rootDir
        val state = OptimizeStore(rootDir).read()
        // A pending rung that already has a revert is not judged.
        val pending = state.active?.pending?.takeIf { it.revert == null }
            ?: return null
        val judged = props["optimize_state"].let { it as? Map<*, *> }
            ?.get("template_id") as? String
        // The run is judged only when its template_id matches the pending rung. A missing map or a
        // non-string id never matches.
        if (judged != pending.rung.rungId) return null
        val baseline = pending.baseline ?: return null
        val cap = if (pending.rung.isFpsCap) {
            // The non-null assertion holds because pending was read from state.active above.
            userFpsLimit(container, state.active!!)
        } else {
            fpsLimit(container)
        }
        val pair = OptimizeJudge.comparableWindows(
            baseline, Metrics.fromRun(JSONObject(props)),
            OptimizeTarget.fpsTarget(context?.let { refreshHz(it) }, cap)
        )
        return pair?.excluded?.size
    }

    /**
     * The properties for the session-end event: the card field plus the number of windows
     * excluded from judging.
     */
    fun exitProperties(
        context: Context?,
        container: Container,
        props: Map<String, Any?>,
    ): Map<String, Any?> {
        val withCard = OptimizeCards.withCard(props, cardBeforeJudging(container, props))
        // A failed count leaves the card field intact and sends a null count.
        val excluded = try {
            windowsExcluded(context, container, props)
        } catch (e: Exception) {
            Timber.tag("Optimize").w(e, "Counting excluded windows at exit failed")
            null
        }
        return OptimizeCards.withVerdictField(withCard, "windows_excluded", excluded)
    }

    /**
     * What the first offer is built from: the card to show, the request body, and the block the
     * client has already decided on, if any.
     */
    internal class FirstOffer(
        val card: OptimizeCard,
        val body: JSONObject,
        /** The block already decided on the client side, if any. */
        val localBlock: String? = null,
    )

    /**
     * Asks the server for the first offer and decides which card, if any, is shown. Returns the
     * card request (null when no card is shown) and the card field.
     */
    internal suspend fun offerFirst(appId: String, store: OptimizeStore, offer: FirstOffer): Pair<CardRequest?, String> {
        /**
         * A timeout after 8000 ms or a non-Answered result both count as no response.
         */
        val response = withTimeoutOrNull(8000L) { offerFirstResult(offer) }
            ?.let { (it as? NextRungResult.Answered)?.response }
        /**
         * Remembered before the lock, even when a hold later suppresses the card.
         */
        response?.let { rememberEntitlement(it.entitlement); rememberRulesVersion(it.effectiveRulesVersion) }
        val choice = OptimizeCards.offerOf(response)
        val server = response?.verdictServer
        Timber.tag("Optimize").i("Optimize: first offer ${choice.name.lowercase()} (${response?.status ?: "no answer"}), server verdict ${server?.cls ?: "none"} from ${server?.source ?: "none"} show ${server?.showCard}")
        return mutex.withLock {
            val prior = store.read()
            var state = prior
            val now = System.currentTimeMillis()
            response?.let {
                // A null server entitlement keeps the stored one, and the check time moves only
                // when one arrives.
                state = state.copy(
                    entitlement = it.entitlement ?: state.entitlement,
                    entitlementCheckedAt = if (it.entitlement != null)
                        now else state.entitlementCheckedAt,
                    lastRulesVersion = it.effectiveRulesVersion ?: state.lastRulesVersion,
                )
            }
            // A user hold overrides the server decision. State changed by the response is still
            // saved.
            val hold = OptimizeCards.userHold(state, offer.card.metrics, now, appRulesVersion())
            if (hold != null) {
                if (state != prior) store.write(state)
                return@withLock null to OptimizeCards.cardField(false, hold)
            }
            val capFps = OptimizeCards.capFps(response?.rung?.raw)
            val decision = OptimizeServer.firstDecision(offer.localBlock, offer.card, server, capFps)
            // Only "first" cards take the expected steady fps.
            var card = decision.card?.let { c ->
                if (c.kind == "first") c.copy(expectedFps = response?.expected?.steadyFps) else c
            }
            if (card == null) {
                if (state != prior) store.write(state)
                return@withLock null to OptimizeCards.cardField(false, decision.block)
            }
            when (choice) {
                OptimizeCards.Offer.CARD -> {}
                OptimizeCards.Offer.UNVERIFIED -> card = card.copy(unverified = true)
                // Strictly before the snooze end: snoozed until 1000 means now 999 suppresses the
                // card and now 1000 shows it.
                OptimizeCards.Offer.CAP -> if (now < state.capSnoozedUntil) {
                    card = null // cap cards are snoozed
                } else if (card.kind != "cap" && capFps != null) {
                    // A cap card has to carry the fps it caps to.
                    card = card.copy(kind = "cap", capFps = capFps)
                }
                OptimizeCards.Offer.HOLD -> card = null
            }
            // Null when shown. Otherwise, "no_rule" for HOLD. The only other way the card is null
            // here is the cap snooze.
            val reason = when {
                card != null -> null
                choice == OptimizeCards.Offer.HOLD -> "no_rule"
                else -> "cap_snoozed"
            }
            // A shown card replaces the offered card and clears any hold; a HOLD answer is
            // remembered as a no-rule hold.
            state = card?.let { state.copy(card = it, noRule = null) }
                ?: if (choice == OptimizeCards.Offer.HOLD && response != null)
                    // A HOLD without a response leaves the stored hold unchanged.
                    state.copy(noRule = NoRuleHold.of(response, now))
                else state
            if (state != prior) store.write(state)
            // The event is sent after the write, with the state just stored.
            if (card?.kind == "cap") {
                cardEvent(appId, "cap_asked", state, card)
            }
            (card?.let { CardRequest(appId, it, shownEntitlement(state)) }) to OptimizeCards.cardField(card != null, reason)
        }
    }

    // ---- judging, cards and the cap ------------------------------------


    // Builds the next rung's request at session exit, but only when a card would be asked and no
    // usable prefetched rung exists. Returns a fire-and-forget action, or null when there is
    // nothing to prefetch.
    fun exitPrefetch(
        context: Context,
        appId: String,
        container: Container,
        store: OptimizeStore,
        state: OptimizeLocalState,
        profile: OptimizeProfile,
        nowMillis: Long,
    ): (() -> Unit)? {
        val ladder = state.ladder(profile)
        if (!wouldAsk(state, ladder, nowMillis)) return null
        val key = prefetchKey(container)
        val pool = state.prefetched
        // A prefetched rung is reused only if it still matches the profile, the container key, the
        // ladder and the last rules version.
        if (pool != null && pool.isUsable(nowMillis, profile, key, ladder, state.lastRulesVersion)) return null
        // Baseline: a pending rung with a revert keeps its own baseline, else the ladder's
        // override, else this session's run.
        val baseline = ladder.pending?.takeIf { it.revert != null }?.baseline
            ?: ladder.baselineOverride ?: baselineRun(container)
        val body = nextRungBody(
            context, appId, container, state, profile, ladder, baseline,
            dryRun = false,
            series = SessionPerfSampler.seriesFor(baseline?.gameplaySec),
        )
        // These are read now, so the deferred action works from the state as it was at exit.
        val keptIds = PrefetchedRung.keptIds(ladder)
        val action = state.cardAction
        val preferred = state.capPreferred
        return {
            track(store, "asking for the next rung at exit") {
                exitPrefetchAsk(appId, store, profile, key, keptIds, action, preferred, body)
            }
            // Ends the lambda with Unit so it fits `() -> Unit` whatever `track` returns.
            Unit
        }
    }

    // Close out a judged rung: queue the outcome report, advance the ladder and set the card.
    // The card shows the `judged` metrics against the pending rung's baseline.
    fun finish(
        appId: String,
        state: OptimizeLocalState,
        profile: OptimizeProfile,
        ladder: ProfileLadder,
        pending: PendingRung,
        judgedResult: String,
        judgeReason: String?,
        after: Metrics,
        refreshHz: Double?,
        fpsCap: Int,
        sessionFpsLimit: Int,
        judged: Metrics = after,
        excludedWindows: List<Int> = emptyList(),
    ): OptimizeLocalState {
        val rung = pending.rung
        val now = System.currentTimeMillis()
        val verdict = OptimizeTarget.settle(
            profile, judgedResult, judgeReason, judged, refreshHz, fpsCap, rung.isFpsCap,
        )
        val result = verdict.result
        // GPU work scaling of the pass; a crash carries none.
        val scaling = if (result == "crash") null else OptimizeJudge.gpuWorkScaling(rung, pending.levers, pending.baseline, judged)
        val report = outcomeBody(
            appId, profile, rung.rungId, rung.version,
            pending.baseline, after, result, pending.levers.size,
            emptyList(), crash = if (result == "crash") after else null,
            // Which declared edits applied and which were skipped.
            appliedOps = pending.appliedOps,
            skippedOps = pending.skippedOps,
            judgeReason = verdict.reason,
            excludedWindows = excludedWindows,
            gpuWorkScaling = scaling,
            fpsLimit = sessionFpsLimit,
            userFpsCap = fpsCap,
        )
        var newLadder = OptimizeLadders.afterJudged(
            ladder, pending, result, verdict.reason, judged,
        )
        val name = gameName(appId)
        val capFps = OptimizeCards.capFps(rung.raw)
        val metricsBefore = pending.baseline
        val fpsGain = OptimizeCards.fpsGainPct(metricsBefore, judged)
        val stutterDrop = OptimizeCards.stutterDropPct(metricsBefore, judged)
        // Order matters here: a finished ladder shows a `done` card even when the pass also
        // helped, so the `done` branch must stay first.
        val card: OptimizeCard? = when {
            // The ladder is done: it stops here.
            verdict.done -> {
                newLadder = newLadder.copy(state = LadderState.DONE)
                OptimizeCard(
                    "done", now, name, profile, rungId = rung.rungId,
                    fpsGainPct = fpsGain,
                    stutterDropPct = stutterDrop, metrics = judged, capFps = capFps,
                    before = metricsBefore,
                )
            }
            result == "helped" -> OptimizeCard(
                "helped", now, name, profile,
                rungId = rung.rungId,
                outcome = OptimizeCards.helpedOutcome(rung.outcome, profile, fpsGain, stutterDrop),
                fpsGainPct = fpsGain, stutterDropPct = stutterDrop, metrics = judged,
                capFps = capFps, before = metricsBefore,
            )
            result == "no_change" -> {
                // The streak is read after `afterJudged` has counted this pass, so two no-change
                // passes in a row pause the ladder.
                if (newLadder.noChangeStreak >= 2) {
                    newLadder = newLadder.copy(state = LadderState.PAUSED)
                }
                OptimizeCard(
                    "no_change", now, name, profile,
                    rungId = rung.rungId, metrics = judged, before = metricsBefore,
                    capFps = capFps,
                )
            }
            // A crash is shown as a `worse` card, marked by its `crash` outcome.
            result == "crash" -> OptimizeCard(
                "worse", now, name, profile,
                rungId = rung.rungId, outcome = "crash",
                metrics = judged, capFps = capFps, before = metricsBefore,
            )
            result == "worse" -> OptimizeCard(
                "worse", now, name, profile,
                rungId = rung.rungId, metrics = judged,
                capFps = capFps, before = metricsBefore,
            )
            else -> null
        }
        var newState = queued(state, report).withLadder(profile, newLadder)
        // Keep the pass's GPU work scaling when there is one.
        if (scaling != null) newState = newState.copy(gpuWorkScaling = scaling)
        // Report the judged event, and the done event when the ladder finished.
        OptimizeEvents.judged(result)?.let {
            event(
                appId, it, newState, profile,
                cls = judged.cls ?: metricsBefore?.cls, kind = card?.kind, rung = rung.rungId,
                extra = OptimizeEvents.judgedExtra(metricsBefore, judged, scaling),
            )
        }
        if (verdict.done) {
            event(
                appId, "done", newState, profile,
                cls = judged.cls ?: metricsBefore?.cls, kind = "done",
                rung = rung.rungId,
            )
        }
        // With no new card, the state's existing card stays as it was.
        return if (card != null) newState.copy(card = card) else newState
    }

    // Asks to hold a frame cap once heat is the limit: only after a confident read with at least
    // 300 s of gameplay, with no cap or entitlement card waiting, and once the ladder has settled
    // or another card is already up.
    fun capCard(
        appId: String,
        state: OptimizeLocalState,
        after: Metrics,
        fpsCap: Int,
        nowMillis: Long,
        refreshHz: Double?,
    ): OptimizeLocalState? {
        val ladder = state.activeProfile ?: return null
        if (after.confident != true) return null
        // Requires at least 300 s (5 minutes) of gameplay.
        if (after.gameplaySec < 300) return null
        // A cap or entitlement card is already waiting.
        if (state.card?.kind == "cap" || state.card?.kind == "entitlement") return null
        // Settled means either some card is already up or the ladder is EXHAUSTED, DONE or
        // WAITING.
        val settled = state.card != null || state.ladder(ladder).state in
            setOf(LadderState.EXHAUSTED, LadderState.DONE, LadderState.WAITING)
        if (!settled) return null
        val proposed = OptimizeCards.capQuestion(state, after, fpsCap, nowMillis, refreshHz)
            ?: return null
        Timber.tag("Optimize").i("Optimize: heat is the limit, asking to hold ${ladder.wireId} at $proposed fps")
        val card = OptimizeCard(
            kind = "cap",
            at = nowMillis,
            gameName = gameName(appId),
            profile = ladder,
            cls = after.cls,
            metrics = after,
            capFps = proposed,
        )
        val newState = state.copy(card = card)
        cardEvent(appId, "cap_asked", newState, card)
        return newState
    }

    // Confirm the proposed cap: switch to the card's profile when none is active, then set that
    // profile's ladder to TRYING. A waiting card stays unless it is a `done` card. Returns the new
    // state and whether the switch went through.
    suspend fun holdCap(
        context: Context,
        appId: String,
        container: Container,
        store: OptimizeStore,
        state: OptimizeLocalState,
        card: OptimizeCard,
    ): Pair<OptimizeLocalState, Boolean> {
        // Dropping the prefetched rung and its rules version stops the next exit prefetch from
        // reusing a rung asked for before this change.
        val base = state.copy(cardAction = null, prefetched = null, lastRulesVersion = null)
        val (switched, ok) = if (base.activeProfile == null) {
            // A card without a profile falls back to BALANCED.
            val desired = card.profile ?: OptimizeProfile.BALANCED
            switchTo(context, appId, container, store, base, desired, card.metrics)
        } else {
            base to true
        }
        // If the switch left no active profile, the state is returned as is with the switch's
        // result.
        val profile = switched.activeProfile ?: return switched to ok
        val ladder = switched.ladder(profile)
        // Resetting the streak means the two-in-a-row pause count starts fresh from TRYING.
        val status = ladder.copy(state = LadderState.TRYING, noChangeStreak = 0)
        val kept = switched.card?.takeIf { it.kind != "done" }
        return switched.withLadder(profile, status).copy(card = kept) to ok
    }

    // Raises the stored card for the game, unless a request for that game is already up.
    suspend fun surfaceCard(context: Context, appId: String) {
        // Only one request per game is raised at a time. A request for another game is replaced.
        if (cardRequest.value?.appId == appId) return
        val state = readState(context, appId) ?: return
        val card = state.card ?: return
        cardRequest.value = CardRequest(appId, card, shownEntitlement(state))
    }


    // ---- user changes ---------------------------------------------------


    enum class ChangeResult {
        DONE,
        GAME_RUNNING,
        NO_CONTAINER,
        FAILED,
    }

    // The lifecycle verbs shared by several flows below. Undo is the stack
    // discipline: a rung comes off only after its levers are reverted, so
    // a failed revert never leaves the ledger claiming we are back to normal.

    /**
     * Switches the app to [target] (null leaves the profile). It reconciles the
     * user's own changes first; when that succeeds it records the pick, opens the
     * hold and, with [doneAtPick], credits the current baseline right away.
     */
    internal suspend fun switchTo(
        context: Context,
        appId: String,
        container: Container,
        store: OptimizeStore,
        state: OptimizeLocalState,
        target: OptimizeProfile?,
        cardSession: Metrics? = null,
        doneCard: Boolean = true,
        doneAtPick: Boolean = true,
    ): Pair<OptimizeLocalState, Boolean> {
        val (reconciled, synced) = reconcile(context, appId, container, store, state, target)
        // When reconcile fails, the target is not recorded and no hold is opened.
        if (!synced) return reconciled to false
        // An explicit pick clears "never"; leaving the profile keeps it.
        val refused = target == null && reconciled.never
        // A "first" card is dropped on an explicit pick and kept only when leaving the profile.
        val card = reconciled.card?.takeIf {
            it.kind != "first" || target == null
        }
        var working = reconciled.copy(activeProfile = target, never = refused, card = card)
        if (target != null) {
            val ladder = working.ladder(target)
            val accepted = OptimizeLadders.accepted(OptimizeLadders.picked(ladder), cardSession)
            working = working.withLadder(target, accepted)
            // Picking opens the hold.
            working = OptimizeLadders.held(
                working, target, System.currentTimeMillis(), appRulesVersion(),
            )
            // A stored baseline override wins over a fresh baseline run.
            val baseline = working.ladder(target).baselineOverride ?: baselineRun(container)
            if (doneAtPick) {
                // A null result from doneAtBaseline leaves the state as it was.
                working = doneAtBaseline(
                    appId, working, target, baseline,
                    refreshHz(context), userFpsLimit(container, working.ladder(target)),
                    withCard = doneCard,
                ) ?: working
            }
        }
        return working to true
    }

    /** The user picks a profile. */
    suspend fun setProfile(context: Context, appId: String, profile: OptimizeProfile): ChangeResult =
        change(context, appId, touchesFiles = true, "changing the profile") { container, store, state ->
            // OFF switches to no profile.
            switchTo(context, appId, container, store, state, profile.takeIf { it != OptimizeProfile.OFF })
        }

    /**
     * Undoes the active profile's pending and kept rungs. If every revert succeeds
     * the ladder moves to [nextState]; with [fresh] it starts over. Returns the new
     * state and whether everything came off.
     */
    internal suspend fun restore(
        context: Context,
        appId: String,
        container: Container,
        store: OptimizeStore,
        state: OptimizeLocalState,
        nextState: LadderState,
        fresh: Boolean = false,
    ): Pair<OptimizeLocalState, Boolean> {
        // With no active profile there is nothing to undo, and this counts as success.
        val profile = state.activeProfile ?: return state to true
        var working = state
        var ladder = working.ladder(profile)
        // The baseline to return to once the rungs are off.
        val honest = OptimizeLadders.baselineAfterRestore(ladder)
        var ok = true
        val undone = mutableListOf<String>()

        // The pending rung comes off first.
        ladder.pending?.let { pending ->
            if (OptimizeReverter.revertLevers(context, container, pending.levers)) {
                store.dropRungDir(profile, pending.rung.rungId)
                undone += "${pending.rung.rungId} v${pending.rung.version}"
                // Only a rung without its own revert record gets an undo report.
                if (pending.revert == null) {
                    working = working.queued(
                        undoReport(
                            appId, profile, pending.rung.rungId, pending.rung.version,
                            pending.baseline, pending.levers.size,
                        )
                    )
                }
                // Pending is cleared only after a successful revert. If the revert fails it stays
                // pending, and its directory is kept as well.
                ladder = ladder.copy(pending = null)
            } else ok = false
        }
        // Then the kept rungs, newest first.
        for (rung in ladder.kept.asReversed()) {
            // A rung that was never applied has nothing to revert, so it is only dropped. A failed
            // revert keeps the rung in kept and moves on, so a later restore can retry it.
            if (rung.applied && !OptimizeReverter.revertLevers(context, container, rung.levers)) { ok = false; continue }
            store.dropRungDir(profile, rung.rungId)
            undone += "${rung.rungId} v${rung.version}"
            ladder = ladder.copy(kept = ladder.kept - rung)
            working = working.queued(
                undoReport(
                    appId, profile, rung.rungId, rung.version, rung.baseline, rung.levers.size,
                )
            )
        }

        // The ladder state and baseline change only when every revert succeeded. After any failure
        // the ladder stays where it was, with the leftover rungs still listed.
        if (ok) ladder = ladder.copy(state = nextState, attempts = 0, baselineOverride = honest)
        // The event fires whenever anything came off, even if other reverts failed.
        if (undone.isNotEmpty()) event(appId, "restored", working, profile)
        Timber.tag("Optimize").i(
            "Optimize: restore ${profile.wireId} reverted ${undone.ifEmpty { listOf("nothing") }.joinToString()}" +
                if (ok) "; ladder ${nextState.wireId}${if (fresh) ", starting over" else ""}" else "; some changes failed to come off",
        )
        // Fresh is honoured only when everything came off. Otherwise the partly undone ladder is
        // returned unchanged.
        return if (ok && fresh) {
            OptimizeLadders.restarted(working.withLadder(profile, ladder), profile, nextState, honest) to true
        } else {
            working.withLadder(profile, ladder) to ok
        }
    }

    /** Restores the original settings by undoing the active profile's rungs. */
    suspend fun restoreOriginal(context: Context, appId: String): ChangeResult =
        change(context, appId, touchesFiles = true, "restoring original settings") { container, store, state ->
            if (!OptimizeLadders.hasRestorable(state.active)) {
                // Having nothing to restore is not a failure: the same state comes back with true.
                state to true
            } else {
                // Restores the original values and pauses the ladder.
                restore(context, appId, container, store, state, LadderState.PAUSED, true)
            }
        }

    /** Resumes the ladder of the active profile. */
    suspend fun continueLadder(context: Context, appId: String): ChangeResult =
        change(context, appId, touchesFiles = false, "continuing") { _, _, state ->
            // This only moves the ladder in the local state, so the game need not be idle.
            OptimizeLadders.resumed(state) to true
        }

    // ---- card answers ---------------------------------------------------


    data class CardRequest(
        val appId: String,
        val card: OptimizeCard,
        val entitlement: Entitlement?,
    )

    /**
     * Undoes [rungId]: the pending trial when one is running, otherwise the last kept rung with
     * that id. The ladder steps back and an undo report is queued.
     */
    internal suspend fun undoStep(
        context: Context,
        appId: String,
        container: Container,
        store: OptimizeStore,
        state: OptimizeLocalState,
        rungId: String?,
    ): Pair<OptimizeLocalState, Boolean> {
        // With no active profile there is nothing to undo, so the state comes back unchanged and
        // counts as success.
        val profile = state.activeProfile ?: return state to true
        val ladder = state.ladder(profile)
        val pending = ladder.pending
        val backUp = OptimizeLadders.undoneOnTrial(ladder, rungId)
        // The trial is undone only when a trial is pending and undoneOnTrial gives a ladder to
        // step back to. Otherwise the last kept rung with that id is undone.
        if (pending != null && backUp != null) {
            // If the revert fails, the state comes back unchanged with false, and the rung's
            // directory is kept.
            if (!OptimizeReverter.revertLevers(context, container, pending.levers)) {
                return state to false
            }
            store.dropRungDir(profile, pending.rung.rungId)
            val report = undoReport(
                appId, profile, pending.rung.rungId, pending.rung.version,
                pending.baseline, pending.levers.size,
            )
            return queued(state, report).withLadder(profile, backUp) to true
        }
        val kept = ladder.kept.lastOrNull { it.rungId == rungId } ?: return state to true
        // A kept rung that was never applied changed no files, so only its record and directory
        // are removed.
        if (kept.applied && !OptimizeReverter.revertLevers(context, container, kept.levers)) {
            return state to false
        }
        store.dropRungDir(profile, kept.rungId)
        val updated = ladder.copy(
            state = LadderState.TRYING,
            kept = ladder.kept - kept,
            tried = ladder.tried.map {
                // Both id and version must match, so earlier versions of the same rung keep their
                // outcome.
                if (it.rungId == kept.rungId && it.version == kept.version) {
                    it.copy(result = "undo")
                } else {
                    it
                }
            },
            attempts = 0,
            baselineOverride = kept.before,
        )
        val report = undoReport(appId, profile, kept.rungId, kept.version, kept.baseline, kept.levers.size)
        return queued(state, report).withLadder(profile, updated) to true
    }

    /**
     * The card's buttons route here. [profile], when set, is used instead of the card's own
     * profile.
     */
    fun answer(
        context: Context,
        appId: String,
        card: OptimizeCard,
        action: String,
        profile: OptimizeProfile? = null,
    ) {
        // Only this app's pending card is cleared. A card queued for another app stays.
        if (cardRequest.value?.appId == appId) {
            cardRequest.value = null
        }
        // The launched work keeps the application context, not the caller's shorter-lived one.
        val app = context.applicationContext
        scope.launch {
            answerBlock(app, appId, card, action, profile)
        }
    }

    internal fun answerEvent(
        appId: String,
        before: OptimizeLocalState,
        card: OptimizeCard,
        action: String,
        profileOverride: OptimizeProfile?,
    ) {
        val type = when {
            // On a cap card, every action other than "cap" is reported as declined.
            card.kind == "cap" ->
                if (action == "cap") "cap_accepted" else "cap_declined"
            action == "optimize" -> "card_accepted"
            action == "not_now" -> "card_not_now"
            // A dismissal counts as "not now" only on the first card. Other dismissals send no
            // event.
            action == "dismissed" && card.kind == "first" ->
                "card_not_now"
            action == "never" -> "card_never"
            action == "happy" -> "done"
            else -> return
        }
        cardEvent(appId, type, before, card, profileOverride ?: card.profile)
    }

    /** Applies a card answer through [change]. */
    internal suspend fun answerCard(
        context: Context,
        appId: String,
        card: OptimizeCard,
        action: String,
        profile: OptimizeProfile?,
    ): ChangeResult {
        // Only these actions change the container's files.
        val touchesFiles = action == "optimize" || action == "undo" || action == "undo_all" || action == "cap"
        return change(context, appId, touchesFiles, "answering a card") { container, store, state ->
            answerCardBlock(context, appId, card, action, profile, container, store, state)
        }
    }

    private data class Hint(val engine: String?, val meta: EngineHint.Meta?)
    data class Suggestion(val profile: OptimizeProfile, val hot: Boolean)

    // ---- shared change, read and follow-up steps ------------------------

    /**
     * The shared shape of "apply a user change, react, tell the UI": gate -> load -> mutate under
     * the mutex -> write -> surface the card the mutation raised -> bump the revision -> follow-up.
     * [block] does the mutation and returns the state to store plus whether the apply itself worked.
     */
    private suspend fun change(
        context: Context,
        appId: String,
        touchesFiles: Boolean,
        what: String,
        block: suspend (Container, OptimizeStore, OptimizeLocalState) -> Pair<OptimizeLocalState, Boolean>,
    ): ChangeResult {
        // Changes that touch files are refused while the game runs, before any container is loaded, so
        // nothing is written and the revision does not move.
        if (touchesFiles && isGameRunning()) {
            return ChangeResult.GAME_RUNNING
        }
        return try {
            if (!ContainerUtils.hasContainer(context, appId)) {
                ChangeResult.NO_CONTAINER
            } else {
                val container = ContainerUtils.getContainer(context, appId)
                val store = OptimizeStore(container.rootDir)
                var request: CardRequest? = null
                // Read, mutate and write happen under one lock so two concurrent changes cannot
                // overwrite each other's state.
                val worked = mutex.withLock {
                    val before = store.read()
                    val (after, ok) = block(container, store, before)
                    store.write(after)
                    // Only a card that differs from the one before the change is surfaced.
                    request = after.card?.takeIf { it != before.card }?.let { shown ->
                        CardRequest(
                            appId,
                            shown,
                            shownEntitlement(after),
                        )
                    }
                    // A false result from block still has its state written and the revision bumped;
                    // only the returned result becomes FAILED.
                    ok
                }
                // The card and revision are published after the lock is released.
                request?.let { cardRequest.value = it }
                revision.value++
                scope.launch { changeFollowUp(context, appId, store, container) }
                if (worked) ChangeResult.DONE else ChangeResult.FAILED
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not reported as FAILED.
            throw e
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "Optimize: $what failed")
            ChangeResult.FAILED
        }
    }

    /** After a user change: the outcome reports it queued go out. */
    private suspend fun changeFollowUp(context: Context, appId: String, store: OptimizeStore, container: Container) {
        flushOnChange(context, appId, store, container)
    }

    /**
     * After the session-end work: a step flagged to come off after a crash is taken off, then the
     * queued outcome reports go out.
     */
    internal suspend fun afterExitTail(context: Context, appId: String, store: OptimizeStore, container: Container) {
        revertCrashed(container, context)
        flushAfterExit(context, appId, store, container)
    }

    /**
     * Reads the container's persisted optimize state under the controller's lock,
     * without changing anything. Returns null when the app has no container or the
     * state can't be read.
     */
    suspend fun readState(context: Context, appId: String): OptimizeLocalState? = try {
        // With no container, this returns null without calling getContainer and without logging.
        if (!ContainerUtils.hasContainer(context, appId)) {
            null
        } else {
            val container = ContainerUtils.getContainer(context, appId)
            // The lock keeps this read from interleaving with writes made under the same mutex, such
            // as in revertCrashed.
            mutex.withLock { OptimizeStore(container.rootDir).read() }
        }
    } catch (e: Exception) {
        Timber.tag(TAG).w(e, "Reading optimize state failed")
        null
    }

    /**
     * The card's suggestion. Only a confident baseline run whose class is one of
     * [OptimizeCards.CLASSES] earns one; everything else returns null so the card
     * shows no fix.
     */
    suspend fun suggestion(context: Context, appId: String): Suggestion? =
        try {
            // With no container there is no baseline run to read, so no suggestion.
            if (!ContainerUtils.hasContainer(context, appId)) {
                null
            } else {
                val container = ContainerUtils.getContainer(context, appId)
                baselineRun(container)
                    ?.takeIf { it.confident == true && it.cls in OptimizeCards.CLASSES }
                    ?.let { run ->
                        val cap = userFpsLimit(container, OptimizeStore(container.rootDir).read().active)
                        val refresh = refreshHz(context)
                        Suggestion(
                            OptimizeCards.SUGGESTED_PROFILE,
                            OptimizeTarget.hot(run, refresh, cap),
                        )
                    }
            }
        } catch (e: Exception) {
            // Any failure degrades to null, so the card shows no fix instead of failing.
            Timber.tag(TAG).w(e, "Reading the optimize suggestion failed")
            null
        }

    /**
     * Waits for an answer that arrived after the caller stopped waiting and stores
     * it as a prefetch for the given profile and key.
     */
    internal suspend fun keepLateAnswer(
        appId: String,
        store: OptimizeStore,
        call: Deferred<NextRungResult?>,
        profile: OptimizeProfile,
        key: PrefetchKey,
        kept: List<String>,
        cardAction: String?,
        prefer: Boolean,
    ) {
        // Suspends until the request finishes, even though the caller has moved on; a null result is
        // still passed to storePrefetch.
        val result = call.await()
        storePrefetch(appId, store, result, profile, key, kept, cardAction, prefer, "late answer")
    }

    /**
     * Stamp `trialStartedAt` on the active profile's pending trial once the container
     * is up. No-op when no rung is armed or the pending trial isn't the armed one.
     * Mutated under the mutex.
     */
    suspend fun trialStarted(container: Container) {
        // Nothing armed means nothing to stamp, so return before taking the lock.
        val rungId = OptimizeState.templateId ?: return
        try {
            // Read and write share one lock, so a concurrent update can't land between them and be lost.
            mutex.withLock {
                val store = OptimizeStore(container.rootDir)
                val state = store.read()
                val profile = state.activeProfile ?: return@withLock
                val ladder = state.ladder(profile)
                // Only an unreverted trial of the armed rung is stamped.
                val pending = ladder.pending?.takeIf { it.revert == null && it.rung.rungId == rungId }
                    ?: return@withLock
                store.write(state.withLadder(profile, ladder.copy(
                    pending = pending.copy(trialStartedAt = System.currentTimeMillis()),
                )))
            }
        } catch (e: CancellationException) {
            // Cancellation is re-thrown rather than logged as a failure.
            throw e
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "Optimize: marking the trial session failed")
        }
    }

    /**
     * At exit, takes off the pending step of the active profile when it is flagged
     * to be reverted after a crash, and bumps the revision when the state changed.
     * Failures are logged and left for the next launch; cancellation is rethrown.
     */
    private suspend fun revertCrashed(container: Container, context: Context) {
        try {
            // Read, take-off and write share one lock, so other holders of the mutex never see a
            // half-updated state.
            val changed = mutex.withLock {
                val store = OptimizeStore(container.rootDir)
                val state = store.read()
                // With no active profile there is nothing to revert, and the revision stays.
                val profile = state.activeProfile ?: return@withLock false
                val ladders = state.ladder(profile)
                if (ladders.pending?.revert == "crash") {
                    // A null here means nothing is written and the revision is not bumped.
                    takeOffFlagged(
                        context,
                        container,
                        store,
                        state,
                        profile,
                        "after the crash",
                    )?.let { store.write(it); true } ?: false
                } else {
                    false
                }
            }
            // The bump happens outside the lock and only after a write.
            if (changed) revision.value += 1
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the catch-all below doesn't log it as a failure.
            throw e
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "Optimize: taking the crashed step off at exit failed; the next launch does it")
        }
    }

    /** Waits up to 20 s for the exit prefetch's next-rung answer and stores it. */
    private suspend fun exitPrefetchAsk(
        appId: String,
        store: OptimizeStore,
        profile: OptimizeProfile,
        key: PrefetchKey,
        kept: List<String>,
        cardAction: String?,
        prefer: Boolean,
        body: JSONObject,
    ) {
        // withTimeoutOrNull yields null once 20 s pass.
        val answer = withTimeoutOrNull(20_000L) { awaitNextRung(body) }
        // On timeout nothing is stored, so earlier stored state is left as it was.
        if (answer == null) {
            Timber.tag(TAG).i("No next-rung answer within 20 s of exit; the next launch asks again")
            return
        }
        storePrefetch(appId, store, answer, profile, key, kept, cardAction, prefer, "exit")
    }

    /** Awaits the backend's next-rung answer for the exit prefetch. */
    private suspend fun awaitNextRung(body: JSONObject): NextRungResult =
        OptimizeApi.nextRung(body, 20_000L).await()

    /**
     * Requests the next rung for a first-run offer and waits for the answer,
     * allowing the server 8 seconds.
     */
    private suspend fun offerFirstResult(offer: FirstOffer): NextRungResult? {
        // 8000L is in milliseconds, the 8-second allowance; a null answer is returned as is.
        return OptimizeApi.nextRung(offer.body, 8000L).await()
    }

    /**
     * Answer a card, telling the player through a snackbar when the change could
     * not be made.
     */
    private suspend fun answerBlock(
        appContext: Context,
        appId: String,
        card: OptimizeCard,
        action: String,
        profile: OptimizeProfile?,
    ) {
        val outcome = answerCard(
            appContext,
            appId,
            card,
            action,
            profile,
        )
        // Only GAME_RUNNING and FAILED reach the player; DONE and NO_CONTAINER stay silent.
        when (outcome) {
            ChangeResult.GAME_RUNNING ->
                SnackbarManager.show(appContext.getString(R.string.optimize_game_running))
            // The undo-failed text is shown for any answer whose change fails.
            ChangeResult.FAILED ->
                SnackbarManager.show(appContext.getString(R.string.optimize_undo_failed))
            ChangeResult.DONE, ChangeResult.NO_CONTAINER -> Unit
        }
    }

    /**
     * Apply one card answer to the loaded state: emits the answer event, updates
     * the ladder/cards state and starts any follow-up change. Returns the new
     * state and whether the card should be dismissed.
     */
    private suspend fun answerCardBlock(
        context: Context,
        appId: String,
        card: OptimizeCard,
        action: String,
        profileOverride: OptimizeProfile?,
        container: Container,
        store: OptimizeStore,
        current: OptimizeLocalState,
    ): Pair<OptimizeLocalState, Boolean> {
        val now = System.currentTimeMillis()
        answerEvent(appId, current, card, action, profileOverride)

        // Every answer clears the pending card and records the wire action; the branches build on this
        // copy.
        var state = current.copy(card = null, cardAction = OptimizeCards.wireAction(action, card.kind))
        val profile = state.activeProfile
        val dismiss: Boolean

        // Kind checks come first, so a cap or short card never reaches the action branches below.
        when {
            card.kind == "cap" && action == "cap" ->
                return holdCap(context, appId, container, store, state, card)
            card.kind == "cap" -> {
                state = OptimizeCards.capDeclined(state, now)
                dismiss = true
            }
            // A short card keeps no record of the answer unless it is being undone.
            card.kind == "short" && action != "undo" -> {
                // This starts from current rather than state, so the recorded action is dropped as well.
                state = current.copy(card = null)
                dismiss = true
            }
            action == "continue" -> { state = OptimizeLadders.resumed(state); dismiss = true }
            action == "undo_all" -> return restore(
                context, appId, container, store, state, LadderState.EXHAUSTED,
            )
            action == "optimize" -> {
                state = state.copy(suppression = null)
                // With no override, optimizing always switches to BALANCED.
                val next = profileOverride ?: OptimizeProfile.BALANCED
                return switchTo(
                    context, appId, container, store, state, next, card.metrics,
                )
            }
            action == "stop" -> { setLadder(profile, state, LadderState.PAUSED, null).also { state = it }; dismiss = true }
            action == "undo" -> return undoStep(
                context, appId, container, store, state, card.rungId,
            )
            action == "happy" -> { setLadder(profile, state, LadderState.DONE, null).also { state = it }; dismiss = true }
            action == "never" -> {
                state = state.copy(never = true)
                dismiss = true
            }
            action == "dismissed" -> when (card.kind) {
                "first" -> {
                    state = state.copy(suppression = OptimizeCards.notNow(card, now))
                    dismiss = true
                }
                "entitlement" -> dismiss = true
                else -> {
                    // Dismissing any other card pauses the ladder only while it is TRYING.
                    state = setLadder(profile, state, LadderState.PAUSED, setOf(LadderState.TRYING))
                    dismiss = true
                }
            }
            action == "keep_going" -> { state = setLadder(profile, state, LadderState.TRYING, null); dismiss = true }
            action == "not_now" -> {
                state = state.copy(suppression = OptimizeCards.notNow(card, now))
                dismiss = true
            }
            else -> dismiss = true
        }
        return state to dismiss
    }

    /** Move the active ladder to [next], optionally only from [only] states. */
    private fun setLadder(
        profile: OptimizeProfile?,
        state: OptimizeLocalState,
        next: LadderState,
        only: Set<LadderState>?,
    ): OptimizeLocalState {
        // With no active profile the state is returned unchanged.
        if (profile == null) return state
        val ladder = state.ladder(profile)
        if (only != null && ladder.state !in only) return state
        // Every move resets attempts to zero.
        return state.withLadder(profile, ladder.copy(state = next, attempts = 0))
    }
}
