package app.jalmetra.sync

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** Front-end sync; only its entry point is known (the app component implements it). */
object FrontendSyncManager {
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface FrontendSyncEntryPoint
}
