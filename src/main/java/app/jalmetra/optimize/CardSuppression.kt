/*
 * Converts a suppression's expiry time and optional metrics to a JSONObject and back, storing
 * absent metrics as JSON null.
 */
package app.jalmetra.optimize

import org.json.JSONObject

/** Suppression state: an expiry time and optional metrics. */
data class CardSuppression(
    val untilMillis: Long,
    val metrics: Metrics?,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("until", untilMillis)
        put("metrics", metrics?.toJson() ?: JSONObject.NULL)
    }

    companion object {
        fun fromJson(o: JSONObject?): CardSuppression? {
            // A null object or one without "until" yields no suppression, rather than a
            // suppression that expires at time zero.
            if (o == null || !o.has("until")) return null
            return CardSuppression(
                untilMillis = o.optLong("until", 0L),
                metrics = Metrics.fromJson(o.optJSONObject("metrics")),
            )
        }
    }
}
