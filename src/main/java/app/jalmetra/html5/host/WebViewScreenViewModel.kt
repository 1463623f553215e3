package app.jalmetra.html5.host

import android.content.Context
import androidx.lifecycle.ViewModel
import app.jalmetra.html5.savesync.Html5SaveSyncService
import app.jalmetra.html5.shim.Html5DiagnosticBridge
import app.jalmetra.utils.ContainerUtils
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/** The HTML5 game screen's state holder; the graph builds it with what WebViewScreenViewModel_Factory passes. */
@HiltViewModel
class WebViewScreenViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val html5SaveSyncService: Html5SaveSyncService,
    private val html5DiagnosticBridge: Html5DiagnosticBridge,
) : ViewModel() {
    companion object {
        /** The slug [appId]'s player settings are kept under ([ContainerUtils.webViewContainerSlugForAppId]). */
        fun slugFromAppId(appId: String): String? = ContainerUtils.webViewContainerSlugForAppId(appId)
    }
}
