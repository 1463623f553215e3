package app.jalmetra.service.gog

import org.json.JSONObject
import java.io.File

/** The build manifest an install keeps of itself, in its folder. */
object GOGManifestUtils {
    private const val LOCAL_MANIFEST = "_gog_manifest.json"

    /** The manifest of the build installed in [installPath] (with its `buildId` and `branch`); null when none is there. */
    fun readLocalManifest(installPath: File): JSONObject? =
        File(installPath, LOCAL_MANIFEST).takeIf { it.isFile }?.let { runCatching { JSONObject(it.readText()) }.getOrNull() }

    /** The redistributables the installed build's manifest depends on (GOG's ids, such as `MSVC2017_x64`); null when it names none. */
    fun readDependencies(installPath: File): List<String>? =
        readLocalManifest(installPath)?.optJSONArray("dependencies")?.let { deps -> List(deps.length()) { deps.getString(it) } }

    fun writeLocalManifest(installPath: File, manifest: JSONObject) = File(installPath, LOCAL_MANIFEST).writeText(manifest.toString())
}
