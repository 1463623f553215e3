package app.jalmetra.optimize

import android.content.Context
import android.os.Build
import app.jalmetra.powercontrol.PowerManager
import app.jalmetra.powercontrol.metrics.CpuClusterLayout
import app.jalmetra.ui.screen.support.SupportGameFiles
import app.jalmetra.utils.ContainerUtils
import app.jalmetra.utils.HardwareUtils
import app.jalmetra.utils.SessionSeries
import com.winlator.container.Container
import com.winlator.core.KeyValueSet
import com.winlator.core.envvars.EnvVars
import org.json.JSONArray
import org.json.JSONObject

internal object OptimizeController {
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
        series: SessionSeries,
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

}
