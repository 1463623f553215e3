package app.jalmetra.store

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/** A store app's own page for a game: [uri], opened in the app [packageName] when it is installed. */
data class NativeStoreTarget(val packageName: String, val uri: String)

/** Opens the page in the first store app that takes it, else [StorePageTarget.canonicalWebUrl] in the browser. */
fun StorePageTarget.open(context: Context) {
    val natives = (this as? StorePageTarget.NativeWithWebFallback)?.nativeCandidates.orEmpty()
    for (native in natives) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(native.uri)).setPackage(native.packageName))
            return
        } catch (_: ActivityNotFoundException) {
            // That store app isn't installed: the next one, or the web page.
        }
    }
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(canonicalWebUrl)))
}
