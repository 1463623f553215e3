package app.jalmetra.html5.host

import android.content.Context
import app.jalmetra.html5.asar.AsarArchive
import app.jalmetra.html5.asar.AsarDirectoryRef
import app.jalmetra.html5.fingerprint.CommonsZipDirectoryRef
import app.jalmetra.html5.fingerprint.ConstructThreeSignature
import app.jalmetra.html5.fingerprint.ConstructTwoSignature
import app.jalmetra.html5.fingerprint.DirectoryRef
import app.jalmetra.html5.fingerprint.EngineSignature
import app.jalmetra.html5.fingerprint.FileDirectoryRef
import app.jalmetra.utils.ContainerUtils
import app.jalmetra.utils.PreInstallSteps
import java.io.File
import org.apache.commons.compress.archivers.zip.ZipFile

/**
 * Which games run in the web player ([Html5WebViewActivity]) instead of a container: those whose
 * pages the engine fingerprint knows, in the game's folder, NW.js's `package.nw` or Electron's
 * `resources/app.asar`, once their container's runtime is switched to it ([Html5SwitchHint]).
 */
object Html5Routing {
    enum class Kind { FOLDER, ZIP, ASAR }

    /** A game's pages: in [file] (a folder, a zip or an app archive, as [kind] says), starting at [webRoot], made with [engineId]. */
    data class Html5Game(val engineId: String, val kind: Kind, val file: File, val webRoot: String)

    private val SIGNATURES: List<EngineSignature> = listOf(ConstructThreeSignature, ConstructTwoSignature)

    /** Whether game [appId] plays in the web player: its container's runtime is `html5` (the switch hint sets it) and its pages are found. */
    fun isHtml5App(context: Context, appId: String): Boolean =
        ContainerUtils.hasContainer(context, appId) && ContainerUtils.toContainerData(ContainerUtils.getContainer(context, appId)).useNativeWindowInput == "html5" &&
            find(appId) != null

    /** Game [appId]'s pages; null when it is not an HTML5 game or has no folder here. */
    fun find(appId: String): Html5Game? =
        runCatching { PreInstallSteps.getGameDir(appId) }.getOrNull()?.takeIf { it.isDirectory }?.let(::detect)

    fun detect(gameDir: File): Html5Game? {
        val candidates = listOf(
            Kind.FOLDER to gameDir,
            Kind.FOLDER to File(gameDir, "resources/app"),
            Kind.ZIP to File(gameDir, "package.nw"),
            Kind.ASAR to File(gameDir, "resources/app.asar"),
        )
        for ((kind, file) in candidates) {
            val match = when (kind) {
                Kind.FOLDER -> file.takeIf { it.isDirectory }?.let { best(FileDirectoryRef(it)) }
                Kind.ZIP -> file.takeIf { it.isFile }?.let { runCatching { ZipFile.builder().setFile(it).get().use { zip -> best(CommonsZipDirectoryRef(zip)) } }.getOrNull() }
                Kind.ASAR -> file.takeIf { it.isFile }?.let { runCatching { AsarArchive(it).use { asar -> best(AsarDirectoryRef(asar)) } }.getOrNull() }
            } ?: continue
            return Html5Game(match.engineId, kind, file, match.webRoot)
        }
        return null
    }

    private fun best(root: DirectoryRef): EngineSignature? = SIGNATURES.filter { it.matches(root) }.maxByOrNull { it.confidence }
}
