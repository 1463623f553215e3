package app.jalmetra.service.ubisoft

import java.time.Instant

import org.json.JSONObject

/**
 * Ubisoft session credentials in their stored form.
 */
data class UbisoftCredentials(
    val ticket: String,
    val sessionId: String,
    /** Absolute unix milliseconds. */
    val expiresAt: Long,
    val userId: String,
    val profileId: String,
    val nameOnPlatform: String,
    val email: String = "",
    val country: String = "",
    val rememberMeTicket: String = "",
) {
    /**
     * These snake_case keys are the stored form that fromJson reads back. They differ from the
     * camelCase keys of a session answer.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("ticket", ticket)
        .put("session_id", sessionId)
        .put("expires_at", expiresAt)
        .put("user_id", userId)
        .put("profile_id", profileId)
        .put("name_on_platform", nameOnPlatform)
        .put("email", email)
        .put("country", country)
        .put("remember_me_ticket", rememberMeTicket)

    companion object {
        // Only ticket and expires_at are required, and getString or getLong throw JSONException
        // when they are absent. Every other field falls back to an empty string.
        fun fromJson(json: JSONObject): UbisoftCredentials = UbisoftCredentials(
            ticket = json.getString("ticket"),
            sessionId = json.optString("session_id"),
            expiresAt = json.getLong("expires_at"),
            userId = json.optString("user_id"),
            profileId = json.optString("profile_id"),
            nameOnPlatform = json.optString("name_on_platform"),
            email = json.optString("email"),
            country = json.optString("country"),
            rememberMeTicket = json.optString("remember_me_ticket"),
        )

        /**
         * Builds the storable form from a session answer. Fields the answer leaves empty are
         * taken from [previous]; email and country always come from [previous].
         *
         * A missing `ticket` is an error.
         */
        fun fromSessionResponse(
            json: JSONObject,
            now: Long,
            previous: UbisoftCredentials? = null,
        ): UbisoftCredentials {
            val ticket = json.optString("ticket")
            // An empty ticket counts as missing and raises IllegalArgumentException.
            require(ticket.isNotEmpty()) { "the session answer carries no ticket" }
            val expiresAt = expiresAt(
                now = now,
                expiration = json.optString("expiration"),
                serverTime = json.optString("serverTime"),
            )
            return UbisoftCredentials(
                ticket = ticket,
                sessionId = json.optString("sessionId").ifEmpty { previous?.sessionId.orEmpty() },
                expiresAt = expiresAt,
                userId = json.optString("userId").ifEmpty { previous?.userId.orEmpty() },
                profileId = json.optString("profileId").ifEmpty { previous?.profileId.orEmpty() },
                nameOnPlatform = json.optString("nameOnPlatform").ifEmpty { previous?.nameOnPlatform.orEmpty() },
                email = previous?.email.orEmpty(),
                country = previous?.country.orEmpty(),
                rememberMeTicket = json.optString("rememberMeTicket").ifEmpty { previous?.rememberMeTicket.orEmpty() },
            )
        }

        /**
         * Only the gap between `expiration` and `serverTime` is used, added to [now]. When
         * `serverTime` cannot be parsed, `expiration` is taken as is; when `expiration` cannot be
         * parsed, the expiry is [FALLBACK_LIFETIME_MS] from [now].
         */
        internal fun expiresAt(now: Long, expiration: String, serverTime: String): Long {
            val expires = parseTime(expiration)
                ?: return now + FALLBACK_LIFETIME_MS
            // Without serverTime, the absolute expiration is compared against the device clock
            // later, so clock skew is not corrected.
            val server = parseTime(serverTime) ?: return expires
            // This measures lifetime on the server's own clock. For example, expiration 12:00:00Z
            // with serverTime 10:00:00Z gives now + 7,200,000 ms. A negative gap is clamped, so
            // the result is expired at now.
            return now + (expires - server).coerceAtLeast(0)
        }

        // Blank or non-ISO-8601 instant text yields null instead of throwing.
        private fun parseTime(value: String?): Long? = value
            ?.takeIf { it.isNotBlank() }
            ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

        /** What [fromSessionResponse] assumes when the answer says nothing about the lifetime. */
        const val FALLBACK_LIFETIME_MS = 60 * 60 * 1000L
    }
}
