package app.jalmetra.html5.savesync

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** Syncs HTML5 games' saves; the graph builds it with what Html5SaveSyncService_Factory passes. */
@Singleton
class Html5SaveSyncService @Inject constructor(@ApplicationContext private val context: Context)
