package app.jalmetra.utils.launchdependencies

import android.content.Context
import app.jalmetra.data.GameSource
import com.winlator.container.Container

/**
 * Something a game needs in place before it launches: [appliesTo] picks the games, [isSatisfied]
 * tells whether it is already there, and [install] puts it there while [getLoadingMessage] is shown.
 */
interface LaunchDependency {
    fun appliesTo(container: Container, gameSource: GameSource, gameId: Int): Boolean

    fun isSatisfied(context: Context, container: Container, gameSource: GameSource, gameId: Int): Boolean

    fun getLoadingMessage(context: Context, container: Container, gameSource: GameSource, gameId: Int): String

    suspend fun install(
        context: Context,
        container: Container,
        callbacks: LaunchDependencyCallbacks,
        gameSource: GameSource,
        gameId: Int,
    )
}

/** What the launch hands an installing [LaunchDependency] to report back through. */
interface LaunchDependencyCallbacks
