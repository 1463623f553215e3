/*
 * Lets an AssetInterceptor be passed where a Uri-to-nullable-response function is expected, with
 * results passed through unchanged.
 */
package app.jalmetra.html5.host

import android.net.Uri
import android.webkit.WebResourceResponse

/**
 * Bound reference to [AssetInterceptor.serve].
 */
internal class WebViewScreenSourceAssetInterceptor(
    private val receiver: AssetInterceptor,
) : Function1<Uri, WebResourceResponse?> {
    override fun invoke(p1: Uri): WebResourceResponse? = receiver.serve(p1)
}
