package app.jalmetra.html5.shim

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** The HTML5 host's diagnostics bridge; the graph builds it with what Html5DiagnosticBridge_Factory passes. */
@Singleton
class Html5DiagnosticBridge @Inject constructor(@ApplicationContext private val context: Context)
