package app.jalmetra.html5.savesync

import android.content.Context
import app.jalmetra.html5.asar.AsarArchive
import app.jalmetra.html5.fingerprint.CommonsZipDirectoryRef
import app.jalmetra.html5.host.Html5Routing
import app.jalmetra.html5.host.WebViewOrigin
import app.jalmetra.utils.ContainerUtils
import com.winlator.container.ContainerManager
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.apache.commons.compress.archivers.zip.ZipFile
import timber.log.Timber

/**
 * Moves an HTML5 game's saves when its runtime switches ([flip]), and newer ones from the container
 * when the web player starts ([start]): the IndexedDB storage its pages keep them in (Construct's),
 * between the web player's WebView, under the game's own origin there, and its PC build's profile
 * in the container (NW.js's or Electron's), under the PC build's origin. Chromium names an origin's
 * IndexedDB folders after the origin, so a flip copies them across under the other origin's name.
 */
@Singleton
class Html5SaveSyncService @Inject constructor(@ApplicationContext private val context: Context) {
    /** Which way a runtime switch moves the saves: into the container, or into the web player. */
    enum class FlipDirection { TO_CONTAINER, TO_WEBVIEW }

    /**
     * Copies game [appId]'s IndexedDB storage the way [direction] says, replacing the other side's;
     * nothing when the side it comes from has none. False when the game has no PC build whose
     * origin is known: an NW.js build's is read from its own storage, so it must have run in the
     * container once.
     */
    fun flip(appId: String, direction: FlipDirection): Boolean {
        val (webView, pc) = storage(appId) ?: return false
        val (from, to) = if (direction == FlipDirection.TO_CONTAINER) webView to pc else pc to webView
        if (!File(from.path + LEVELDB).isDirectory) return true
        for (suffix in listOf(LEVELDB, BLOB)) {
            File(to.path + suffix).deleteRecursively()
            File(from.path + suffix).takeIf { it.exists() }?.copyRecursively(File(to.path + suffix))
        }
        Timber.i("HTML5 saves of %s moved %s", appId, direction)
        return true
    }

    /**
     * Brings the web player's saves up to date as its runtime starts, before its WebView opens them:
     * a game that plays there gets the container's copy where that is newer (saved there since the
     * switch, by the PC build run from the container's desktop or by a store's cloud).
     */
    fun start() {
        for (container in ContainerManager(context).containers) {
            if (!Html5Routing.isHtml5App(context, container.id)) continue
            val (webView, pc) = storage(container.id) ?: continue
            if (newest(File(pc.path + LEVELDB)) > newest(File(webView.path + LEVELDB))) flip(container.id, FlipDirection.TO_WEBVIEW)
        }
    }

    private fun newest(dir: File): Long = dir.walk().filter { it.isFile }.maxOfOrNull { it.lastModified() } ?: 0

    /** Game [appId]'s IndexedDB storage, without its folders' suffixes: the WebView's, then the PC build's. */
    private fun storage(appId: String): Pair<File, File>? {
        val game = Html5Routing.find(appId) ?: return null
        val pc = pcProfile(appId, game) ?: return null
        val origins = origins(appId, pc) ?: return null
        return File(context.dataDir, "app_webview/Default/IndexedDB/${origins.webViewOriginFilename}") to File(pc.dir, "IndexedDB/${origins.pcOriginFilename}")
    }

    /** Where a PC build keeps its profile, and whether it is Electron's (else NW.js's). */
    private data class PcProfile(val dir: File, val electron: Boolean)

    /**
     * The PC build's profile in the container, named after its package.json as each runtime does:
     * Electron's in roaming app data under its product name, NW.js's in local app data under its name.
     */
    private fun pcProfile(appId: String, game: Html5Routing.Html5Game): PcProfile? {
        val electron = game.kind == Html5Routing.Kind.ASAR || game.file.name == "app" && game.file.parentFile?.name == "resources"
        val manifest = runCatching {
            when (game.kind) {
                Html5Routing.Kind.ASAR -> AsarArchive(game.file).use { it.packageJson() }
                Html5Routing.Kind.ZIP -> ZipFile.builder().setFile(game.file).get().use { CommonsZipDirectoryRef(it).readText("package.json") }?.let(::parse)
                Html5Routing.Kind.FOLDER -> File(game.file, "package.json").takeIf { it.isFile }?.readText()?.let(::parse)
            }
        }.getOrNull() ?: return null
        fun field(name: String) = manifest[name]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
        val user = File(ContainerUtils.getContainer(context, appId).rootDir, ".wine/drive_c/users/xuser/AppData")
        return if (electron) {
            (field("productName") ?: field("name"))?.let { PcProfile(File(user, "Roaming/$it"), electron = true) }
        } else {
            field("name")?.let { PcProfile(File(user, "Local/$it/User Data/Default"), electron = false) }
        }
    }

    private fun parse(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject

    /**
     * The game's origins: the web player's ([WebViewOrigin.urlFor]) and the PC build's, Electron's
     * `file://` or NW.js's `chrome-extension://<id>`, whose id its existing storage folder gives.
     */
    private fun origins(appId: String, pc: PcProfile): Origins? {
        val webView = WebViewOrigin.urlFor(appId).trimEnd('/')
        val webViewFilename = webView.replace("://", "_") + "_0"
        if (pc.electron) return Origins(webView, webViewFilename, "file://", "file__0")
        val id = File(pc.dir, "IndexedDB").list().orEmpty()
            .firstNotNullOfOrNull { name -> Regex("chrome-extension_([a-p]{32})_0").matchEntire(name.removeSuffix(LEVELDB))?.takeIf { name.endsWith(LEVELDB) } }
            ?.groupValues?.get(1) ?: return null
        return Origins(webView, webViewFilename, "chrome-extension://$id", "chrome-extension_${id}_0")
    }

    private companion object {
        const val LEVELDB = ".indexeddb.leveldb"
        const val BLOB = ".indexeddb.blob"
    }
}
