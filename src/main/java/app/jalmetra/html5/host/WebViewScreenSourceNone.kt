package app.jalmetra.html5.host

import android.net.Uri

/**
 * Source that serves no request.
 */
internal object WebViewScreenSourceNone : Function1<Uri, Nothing?> {
    /**
     * Returns null for every Uri, so it never supplies a response.
     */
    override fun invoke(p1: Uri): Nothing? = null
}
