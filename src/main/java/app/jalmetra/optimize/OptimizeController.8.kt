package app.jalmetra.optimize

import android.content.Context
import app.jalmetra.utils.AppExitRecorder
import com.winlator.container.Container
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import timber.log.Timber

object OptimizeController {

    suspend fun beforeLaunch(
        context: Context,
        appId: String,
        container: Container,
        onProgress: (Float, String) -> Unit = { _, _ -> },
    ) = withContext(Dispatchers.IO) {
        val store = OptimizeStore(container.rootDir)
        val profile = OptimizeProfile.of(container)
        reconcile(context, appId, container, store, store.load(), profile, onProgress)
    }

    /**
     * Takes the pending rung off when it is flagged for revert. Returns null
     * when reverting its levers failed, so the caller retries next launch.
     */
    private suspend fun takeOffFlagged(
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

    suspend fun trialStarted(container: Container) {
        withContext(Dispatchers.IO) {
            val store = OptimizeStore(container.rootDir)
            val profile = OptimizeProfile.of(container)
            val state = store.load()
            val ladder = state.ladder(profile)
            val pending = ladder.pending ?: return@withContext
            store.save(
                state.withLadder(
                    profile,
                    ladder.copy(pending = pending.copy(trialStartedAt = System.currentTimeMillis())),
                ),
            )
        }
    }

    suspend fun revertCrashed(context: Context, container: Container) {
        withContext(Dispatchers.IO) {
            val store = OptimizeStore(container.rootDir)
            val profile = OptimizeProfile.of(container)
            val next = takeOffFlagged(context, container, store, store.load(), profile, "after a crash")
                ?: return@withContext
            store.save(next)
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
}
