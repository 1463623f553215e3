package app.jalmetra.ui.util

import android.content.Context
import android.net.Uri
import app.jalmetra.data.SteamApp
import app.jalmetra.service.SteamService
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.zip.ZipInputStream
import kotlin.streams.toList
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.json.JSONArray

/**
 * A Steam game's saves to and from an archive: the roots its app info's save files name (ufs
 * `savefiles`: a root such as WinAppDataLocal, a path under it, a file pattern), resolved in the
 * game's container, and the archive's manifest, which maps each root's id back to where it goes.
 */
object SteamSaveTransfer {
    val json = Json { ignoreUnknownKeys = true }

    @Serializable
    data class SaveRoot(val rootId: String, val absolutePath: String)

    @Serializable
    data class SaveArchiveManifest(val appId: Int, val gameName: String, val exportedAtEpochMillis: Long, val roots: List<SaveRoot>)

    /** A save root in the container, and the save files in it. */
    class ResolvedSaveRoot(val rootId: String, val absolutePath: Path, val files: List<Path>)

    /** One of the app info's save files, as the session stores it ([SteamApp.ufs]). */
    private class SaveFile(val root: String, val path: String, val pattern: String, val recursive: Boolean) {
        /** Stable across exports, and one path segment, as the archive's entry names need. */
        val rootId: String get() = "$root-${Integer.toHexString(path.lowercase().hashCode())}"
    }

    private fun saveFiles(app: SteamApp): List<SaveFile> = runCatching { JSONArray(app.ufs) }.getOrDefault(JSONArray()).let { a ->
        (0 until a.length()).map(a::getJSONObject).map { SaveFile(it.getString("root"), it.optString("path"), it.optString("pattern", "*"), it.optBoolean("recursive")) }
    }

    /** [path] with `/` separators and no empty or `.` segments. */
    fun normalizeRelativePath(path: String): String = path.replace('\\', '/').split('/').filter { it.isNotEmpty() && it != "." }.joinToString("/")

    /** Where [save] is in the container: its root through [prefixToPath], its path with the account's ids put in. */
    private fun resolve(save: SaveFile, prefixToPath: (String) -> String): Path {
        val steamId = SteamService.userSteamId
        val path = save.path.replace("{64BitSteamID}", steamId?.convertToUInt64()?.toString().orEmpty())
            .replace("{Steam3AccountID}", steamId?.accountID?.toString().orEmpty())
        return Paths.get(prefixToPath(save.root), normalizeRelativePath(path)).normalize()
    }

    /** Each save root of [app] in the container, with the files under it that its pattern takes. */
    fun resolveExportRoots(app: SteamApp, prefixToPath: (String) -> String): List<ResolvedSaveRoot> = saveFiles(app).map { save ->
        val root = resolve(save, prefixToPath)
        val matcher = FileSystems.getDefault().getPathMatcher("glob:${save.pattern}")
        val files = if (!Files.isDirectory(root)) emptyList() else Files.walk(root, if (save.recursive) Int.MAX_VALUE else 1).use { paths ->
            paths.filter { Files.isRegularFile(it) && matcher.matches(it.fileName) }.toList()
        }
        ResolvedSaveRoot(save.rootId, root, files.sorted())
    }

    /** Where each root of an archive's manifest goes in [app]'s container: the roots the app still has. */
    fun resolveImportRoots(app: SteamApp, manifestRoots: List<SaveRoot>, prefixToPath: (String) -> String): Map<String, Path> {
        val roots = saveFiles(app).associate { it.rootId to resolve(it, prefixToPath) }
        return manifestRoots.mapNotNull { root -> roots[root.rootId]?.let { root.rootId to it } }.toMap()
    }

    /** The manifest of the archive at [uri]. */
    fun readArchiveManifest(context: Context, uri: Uri): SaveArchiveManifest {
        val input = context.contentResolver.openInputStream(uri) ?: throw IOException("Unable to open archive")
        ZipInputStream(BufferedInputStream(input)).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                if (entry.name == "manifest.json") return json.decodeFromString(SaveArchiveManifest.serializer(), zip.readBytes().toString(Charsets.UTF_8))
            }
        }
        throw IOException("The archive has no manifest")
    }

    /**
     * Writes the archive entry [entryName] (`files/<rootId>/<relative path>`) from [input] under its
     * root in [rootMap]; false when its root is not there, or its path would leave the root.
     */
    fun writeArchiveEntry(input: InputStream, entryName: String, rootMap: Map<String, Path>): Boolean {
        val rootId = entryName.removePrefix("files/").substringBefore('/')
        val root = rootMap[rootId] ?: return false
        val target = root.resolve(normalizeRelativePath(entryName.removePrefix("files/$rootId/"))).normalize()
        if (!target.startsWith(root) || target == root) return false
        Files.createDirectories(target.parent)
        Files.newOutputStream(target).use { input.copyTo(it) }
        return true
    }
}
