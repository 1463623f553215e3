package app.jalmetra.html5.savesync

/**
 * Holds the WebView and PC origins used for save synchronisation.
 *
 * - [webViewOriginUrl]      — origin URL of the WebView side.
 * - [webViewOriginFilename] — filename form of the WebView origin.
 * - [pcOriginUrl]           — origin URL of the PC side.
 * - [pcOriginFilename]      — filename form of the PC origin.
 */
data class Origins(
    val webViewOriginUrl: String,
    val webViewOriginFilename: String,
    val pcOriginUrl: String,
    val pcOriginFilename: String,
)
