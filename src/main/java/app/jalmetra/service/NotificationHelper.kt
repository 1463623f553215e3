package app.jalmetra.service

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** Posts the store services' notifications; the graph gives each service the same one. */
@Singleton
class NotificationHelper @Inject constructor(@ApplicationContext private val appContext: Context)
