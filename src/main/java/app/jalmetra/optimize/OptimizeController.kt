package app.jalmetra.optimize

import android.content.Context
import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.billing.Membership
import app.jalmetra.data.GameSource
import app.jalmetra.service.SteamService
import app.jalmetra.ui.screen.support.SupportGameFiles
import app.jalmetra.utils.ContainerUtils
import app.jalmetra.utils.OptimizeState
import com.winlator.container.Container
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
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
    fun baselineRun(container: Container): Metrics = OptimizeJudge.baselineOf(runsNewestFirst(container))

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
}
