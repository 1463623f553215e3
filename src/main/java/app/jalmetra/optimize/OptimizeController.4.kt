package app.jalmetra.optimize

import android.content.Context
import android.os.Build
import app.jalmetra.PrefManager
import app.jalmetra.utils.HardwareUtils
import app.jalmetra.utils.SessionSeries
import com.winlator.container.Container
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object OptimizeController {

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
    private fun outcomeBody(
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

}
