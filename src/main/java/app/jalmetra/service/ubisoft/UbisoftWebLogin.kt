package app.jalmetra.service.ubisoft

import org.json.JSONArray

/**
 * The fields of a saved Ubisoft account login. Anything past the ticket and
 * sessionId may be blank.
 */
data class UbisoftWebLogin(
    val ticket: String,
    val sessionId: String,
    val rememberMeTicket: String,
    val userId: String,
    val nameOnPlatform: String,
) {
    companion object {
        /**
         * The first group in [storage] that carries both a ticket and a
         * sessionId, or null when the storage cannot be parsed or holds none.
         * rememberMeTicket is taken from the first group that carries one, which
         * need not be the same group. userId falls back to profileId.
         */
        fun fromStorage(storage: String): UbisoftWebLogin? {
            // Storage that is not a JSON array yields null; array entries that are not objects are
            // dropped.
            val groups =
                runCatching { JSONArray(storage) }
                    .getOrNull()
                    ?.let { array -> List(array.length()) { array.optJSONObject(it) }.filterNotNull() }
                    ?: return null
            // Both fields must be non-empty, so a group with only one of them is skipped.
            val login =
                groups.firstOrNull { it.optString("ticket").isNotEmpty() && it.optString("sessionId").isNotEmpty() }
                    ?: return null
            // Scans every group, not just login, so the ticket may come from another group; blank
            // when no group carries one.
            val rememberMeTicket =
                groups.map { it.optString("rememberMeTicket") }.firstOrNull { it.isNotEmpty() }.orEmpty()
            return UbisoftWebLogin(
                ticket = login.optString("ticket"),
                sessionId = login.optString("sessionId"),
                rememberMeTicket = rememberMeTicket,
                userId = login.optString("userId").ifEmpty { login.optString("profileId") },
                nameOnPlatform = login.optString("nameOnPlatform"),
            )
        }
    }
}
