package app.jalmetra.optimize

import java.util.concurrent.CancellationException
import org.json.JSONObject
import timber.log.Timber

/** Builds and records a telemetry event; a failure is only logged. */
private inline fun optimizeControllerEvent(
    name: String,
    appId: String,
    profile: OptimizeProfile,
    cls: String,
    cardKind: String,
    rungId: String,
    rulesVersion: String?,
    now: Long,
    unverified: Boolean,
    extra: JSONObject,
) {
    // Any failure is logged and swallowed, so telemetry never breaks the caller.
    try {
        val gameJson = OptimizeController.gameJson(appId)
        // A null rulesVersion falls back to the app's rules version.
        val event = OptimizeEvents.event(
            name,
            gameJson,
            profile,
            cls,
            cardKind,
            rungId,
            rulesVersion ?: OptimizeController.appRulesVersion(),
            now,
            unverified,
            extra,
        )
        OptimizeEvents.record(event) { OptimizeController.eventDevice() }
    } catch (e: CancellationException) {
        // Cancellation propagates instead of being logged as a recording failure.
        throw e
    } catch (e: Exception) {
        Timber.tag("Optimize").w(e, "Optimize: recording $name failed")
    }
}
