package app.jalmetra.html5.savesync

import android.content.Context
import java.io.File
import timber.log.Timber

/**
 * Mends the WebView's leveldb stores (each origin's IndexedDB, where games keep their saves) that a
 * crash left wedged: CURRENT, which names the store's live MANIFEST, missing, empty or naming one that
 * is gone. Chromium can't open such a store and starts it afresh without the saves; CURRENT is
 * pointed at the newest MANIFEST instead.
 */
object Html5LeveldbHealth {
    fun repairIfWedged(context: Context) {
        File(context.dataDir, "app_webview/Default").walkTopDown().filter { it.isDirectory }.forEach { store ->
            val manifests = store.list().orEmpty().filter { it.startsWith("MANIFEST-") }
            if (manifests.isEmpty()) return@forEach
            val current = File(store, "CURRENT")
            val named = current.takeIf { it.isFile }?.readText()?.trim().orEmpty()
            if (named.isNotEmpty() && File(store, named).isFile) return@forEach
            val newest = manifests.maxBy { it.removePrefix("MANIFEST-").toLongOrNull() ?: -1 }
            current.writeText("$newest\n")
            Timber.w("Wedged leveldb store %s: CURRENT now names %s", store, newest)
        }
    }
}
