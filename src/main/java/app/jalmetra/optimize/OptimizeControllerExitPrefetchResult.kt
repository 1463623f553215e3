package app.jalmetra.optimize

import org.json.JSONObject

/** Awaits the backend's next-rung answer for the exit prefetch. */
private suspend fun awaitNextRung(body: JSONObject): NextRungResult =
    OptimizeApi.nextRung(body, 20_000L).await()
