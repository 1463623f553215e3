/*
 * Exposes an AsarAssetInterceptor as a Uri-to-response function, returning serve's result
 * unchanged, including null.
 */
package app.jalmetra.html5.host

import android.net.Uri
import android.webkit.WebResourceResponse

import app.jalmetra.html5.asar.AsarAssetInterceptor

internal class WebViewScreenSourceAsarInterceptor(
    private val receiver: AsarAssetInterceptor,
) : Function1<Uri, WebResourceResponse?> {
    override fun invoke(p1: Uri): WebResourceResponse? = receiver.serve(p1)
}
