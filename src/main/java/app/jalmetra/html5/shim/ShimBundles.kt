package app.jalmetra.html5.shim

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import app.jalmetra.html5.host.WebViewOrigin

/**
 * The shims the web player can inject into a game's page, each a script the app ships
 * (`assets/html5/shims/<id>.js`), served under the game's own origin beside its pages.
 */
object ShimBundles {
    private const val PATH = "__shims/"

    private val BUNDLED = setOf(
        "gamepad", "gamepad-kbd-suppress", "desktop-spoof", "touch", "physical-mouse", "steamworks-noop", "greenworks-noop",
        "webgl-caps-probe", "diag-game", "base-background", "audio-registry", "node-globals", "manual-focus-hold", "pack-c3",
        "path", "crypto", "events", "os", "url-sanitize", "viewport-inset", "yaml-bridge", "js-yaml", "fs", "diagnostic",
        "ls-restore", "input-synth", "require-dispatcher", "audio-latency", "web-audio-compat", "audio-decode-serial",
        "opfs-hydrate-inbound", "worker-install", "text-picture-cache",
    )

    /** The address shim [id] is served at, under the game's own origin; null for an id with no bundle. */
    fun urlFor(id: String): String? = id.takeIf { it in BUNDLED }?.let { "/$PATH$it.js" }

    /** The bundle [uri] asks for; null for any other address. */
    fun serve(context: Context, uri: Uri): WebResourceResponse? {
        val path = WebViewOrigin.pathOf(uri) ?: return null
        val id = path.removePrefix(PATH).removeSuffix(".js").takeIf { urlFor(it) == "/$path" } ?: return null
        return WebViewOrigin.response("$id.js", context.assets.open("html5/shims/$id.js"))
    }

    /** [page] (the game's entry page) with a script tag for each of [urls], in order, ahead of the page's own scripts. */
    fun inject(page: WebResourceResponse, urls: List<String>): WebResourceResponse {
        val html = page.data.use { it.readBytes().decodeToString() }
        val tags = urls.joinToString("") { "<script src=\"$it\"></script>" }
        val head = Regex("<head[^>]*>", RegexOption.IGNORE_CASE).find(html)
        val injected = if (head != null) html.replaceRange(head.range.last + 1, head.range.last + 1, tags) else tags + html
        return WebViewOrigin.response(WebViewOrigin.ENTRY_POINT, injected.byteInputStream())
    }
}
