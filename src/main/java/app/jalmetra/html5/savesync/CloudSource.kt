package app.jalmetra.html5.savesync

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** Where an HTML5 game's cloud saves come from; only its entry point is known (the app component implements it). */
object CloudSource {
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface StoreManagerEntryPoint
}
