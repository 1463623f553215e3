package app.jalmetra.html5.host

import android.content.Context
import androidx.webkit.WebViewCompat

/** Whether the device's WebView is a Chromium the web player runs on: version 100 or newer, as its refusal says. */
object ChromiumVersionGate {
    private const val MIN_MAJOR = 100

    fun isSupported(context: Context): Boolean = (getMajor(context) ?: 0) >= MIN_MAJOR

    /** The WebView's Chromium major version, from its package's version name; null without a WebView or a readable version. */
    fun getMajor(context: Context): Int? =
        runCatching { WebViewCompat.getCurrentWebViewPackage(context)?.versionName }.getOrNull()?.substringBefore('.')?.toIntOrNull()
}
