package app.jalmetra.service.epic

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * What an Epic install keeps of itself in its folder: the build version installed, each installed
 * DLC's version by app name, and the prerequisites its manifest names.
 */
data class EpicInstallState(
    val version: String,
    val dlcVersions: Map<String, String>,
    val prereqIds: List<String>,
    val prereqName: String,
    val prereqPath: String,
) {
    fun write(installPath: String) = File(installPath, FILE_NAME).writeText(
        JSONObject().put("version", version).put("dlcVersions", JSONObject(dlcVersions)).put("prereqIds", JSONArray(prereqIds))
            .put("prereqName", prereqName).put("prereqPath", prereqPath).toString(),
    )

    companion object {
        private const val FILE_NAME = ".jalmetra-epic.json"

        /** The state kept in [installPath]; null when there is none. */
        fun read(installPath: String): EpicInstallState? = runCatching {
            val json = JSONObject(File(installPath, FILE_NAME).readText())
            val dlc = json.getJSONObject("dlcVersions")
            val prereqs = json.getJSONArray("prereqIds")
            EpicInstallState(
                json.getString("version"),
                dlc.keys().asSequence().associateWith { dlc.getString(it) },
                List(prereqs.length()) { prereqs.getString(it) },
                json.optString("prereqName"),
                json.optString("prereqPath"),
            )
        }.getOrNull()
    }
}
