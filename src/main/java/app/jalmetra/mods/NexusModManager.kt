package app.jalmetra.mods

import android.content.Context
import app.jalmetra.db.dao.ModDao
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

/** The mod manager: Nexus and local mods, their installs and deployments. */
object NexusModManager {
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface ModDaoEntryPoint {
        fun modDao(): ModDao
    }

    /** The mods' DAO from the app's graph. */
    fun dao(context: Context): ModDao =
        EntryPointAccessors.fromApplication(context, ModDaoEntryPoint::class.java).modDao()
}
