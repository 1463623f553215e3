package app.jalmetra.utils

import java.util.UUID

/** The id of the game session that runs (a UUID bound when it starts), which its analytics events carry. */
object GameSessionId {
    @Volatile
    private var id: String? = null

    fun bind() {
        id = UUID.randomUUID().toString()
    }

    fun active(): String? = id

    fun end() {
        id = null
    }
}
