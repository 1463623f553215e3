/*
 * Lets a ZipAssetInterceptor stand in for a Uri-to-nullable-response function, returning serve's
 * result unchanged, including null.
 */
package app.jalmetra.html5.host

import android.net.Uri
import android.webkit.WebResourceResponse

/**
 * Bound reference to [ZipAssetInterceptor.serve].
 */
internal class WebViewScreenSourceZipInterceptor(
    private val receiver: ZipAssetInterceptor,
) : Function1<Uri, WebResourceResponse?> {
    override fun invoke(p1: Uri): WebResourceResponse? = receiver.serve(p1)
}
