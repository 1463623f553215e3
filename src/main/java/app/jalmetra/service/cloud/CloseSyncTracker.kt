package app.jalmetra.service.cloud

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll

/**
 * The background jobs a game session's close sync waits for (uploads started when the game
 * closed), grouped by the sync's key. A job leaves its group when it completes.
 */
object CloseSyncTracker {
    private val jobs = ConcurrentHashMap<String, MutableSet<Job>>()

    fun track(key: String, job: Job) {
        val group = jobs.computeIfAbsent(key) { ConcurrentHashMap.newKeySet() }
        group += job
        job.invokeOnCompletion { group -= job }
    }

    /** Suspends until every job tracked under [key] has completed. */
    suspend fun await(key: String) {
        jobs[key]?.toList()?.joinAll()
    }
}
