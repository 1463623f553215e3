package app.jalmetra.ui.screen.auth

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CompletableDeferred

/** A page that a step opens and waits on ([open]), until the page hands back its answer ([deliver]). */
open class PageGate {
    @Volatile
    private var pending: CompletableDeferred<Boolean>? = null

    /** Starts [page] and waits for its answer. */
    suspend fun open(context: Context, page: Intent): Boolean {
        val waiting = CompletableDeferred<Boolean>().also { pending = it }
        context.startActivity(page.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return waiting.await()
    }

    fun deliver(answer: Boolean) {
        pending?.complete(answer)
        pending = null
    }
}
