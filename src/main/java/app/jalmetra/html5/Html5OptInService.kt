package app.jalmetra.html5

import app.jalmetra.html5.host.Html5Routing

/** Which games may play in the web player: those whose pages the engine fingerprint recognises ([Html5Routing.find]). */
object Html5OptInService {
    fun isWebViewCapable(appId: String): Boolean = Html5Routing.find(appId) != null
}
