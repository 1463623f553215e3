/*
 * Initializes the HTML5 WebView runtime at most once per process. ensureInitialized runs on the IO
 * dispatcher and lets one caller at a time run init. The result is cached, false included, and
 * callers get a snackbar whenever it is false. init checks the Chromium version gate and the
 * origin setup, then runs storage maintenance and starts save sync.
 */
package app.jalmetra.html5.host

import android.content.Context
import app.jalmetra.R
import app.jalmetra.html5.savesync.Html5CrashpadCleanup
import app.jalmetra.html5.savesync.Html5LeveldbHealth
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.utils.ContainerUtils
import androidx.webkit.WebViewCompat
import dagger.hilt.android.EntryPointAccessors
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

object Html5Runtime {

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val initLock = Mutex()

    @Volatile
    private var available: Boolean? = null

    suspend fun ensureInitialized(context: Context): Boolean =
        withContext(Dispatchers.IO) {
            val appContext = context.applicationContext
            val ok = initLock.withLock {
                available ?: init(appContext).also { available = it }
            }
            // This runs on every call that sees false, including calls that reuse the cached
            // result, so the message can appear more than once.
            if (!ok) SnackbarManager.show(failureMessage(appContext))
            ok
        }

    private fun init(context: Context): Boolean {
        if (!ChromiumVersionGate.isSupported(context)) return false

        WebViewOrigin.init(context)
        WebViewOrigin.initFailureMessage()?.let { reason ->
            Timber.tag(TAG).w("html5 port init failed: %s", reason)
            return false
        }

        // leveldb/crashpad maintenance only runs while no WebView has loaded in this process yet.
        if (webViewLoadedInProcess(context)) {
            Timber.tag(TAG)
                .i("a WebView already ran this session -- leveldb/crashpad maintenance deferred")
        } else {
            // Each maintenance step is wrapped separately, so a failing repair still lets the
            // crashpad wipe run and never fails init.
            runCatching { Html5LeveldbHealth.repairIfWedged(context) }
                .onFailure { Timber.tag(TAG).e(it, "Html5LeveldbHealth scan failed") }
            runCatching { Html5CrashpadCleanup.wipe(context) }
                .onFailure { Timber.tag(TAG).e(it, "Html5CrashpadCleanup wipe failed") }
        }

        // If save sync fails to start, the error is logged but init still returns true.
        runCatching {
            EntryPointAccessors
                .fromApplication(context, ContainerUtils.Html5SaveSyncEntryPoint::class.java)
                .html5SaveSyncService()
                .start()
        }.onFailure { Timber.tag(TAG).e(it, "failed to start Html5SaveSyncService") }

        Timber.tag(TAG).i("html5 runtime initialized")
        return true
    }

    private fun failureMessage(context: Context): String {
        WebViewOrigin.initFailureMessage()?.let { return it }
        // This path is taken only when the origin step gave no reason, so the message blames the
        // Chromium version. It shows "unknown" when the major version can't be read.
        val major = ChromiumVersionGate.getMajor(context)
        val shown = major?.toString() ?: "unknown"
        return context.getString(R.string.webview_unsupported_chromium, shown, 100)
    }

    // True when the WebView package is already mapped into this process, or when that can't be determined.
    private fun webViewLoadedInProcess(context: Context): Boolean {
        // A missing package or a lookup error returns true, which defers maintenance.
        val pkg = runCatching { WebViewCompat.getCurrentWebViewPackage(context)?.packageName }
            .getOrNull() ?: return true
        return runCatching {
            // This matches the package name as a substring of any mapping line. A read error
            // counts as loaded.
            File("/proc/self/maps").useLines { lines -> lines.any { it.contains(pkg) } }
        }.getOrDefault(true)
    }

    private const val TAG = "Html5Runtime"
}
