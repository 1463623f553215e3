package app.jalmetra.html5.host

import android.content.Context
import androidx.lifecycle.ViewModel
import app.jalmetra.html5.savesync.Html5SaveSyncService
import app.jalmetra.html5.shim.Html5DiagnosticBridge
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/** The HTML5 game screen's state holder; the graph builds it with what WebViewScreenViewModel_Factory passes. */
@HiltViewModel
class WebViewScreenViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val html5SaveSyncService: Html5SaveSyncService,
    private val html5DiagnosticBridge: Html5DiagnosticBridge,
) : ViewModel()
