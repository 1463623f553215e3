package app.jalmetra.data

import app.jalmetra.enums.AppType
import org.json.JSONObject

/**
 * A Steam app as the `steam_app` table knows it (what the app reads of it): its name, type,
 * branches, install script and save files. [branches] is stored as JSON, `{"<branch>": {"buildId": <id>}}`.
 */
data class SteamApp(
    val id: Int,
    val name: String,
    val type: AppType,
    val branches: Map<String, BranchInfo>,
    /** The app's install script (a path in its folder), from its app info; empty when it names none. */
    val installScript: String = "",
    /** Where the game keeps its saves (its app info's ufs save files), a JSON array of root, path, pattern and recursive; empty when unknown. */
    val ufs: String = "",
) {
    /** One branch of a Steam app: the build it serves. */
    data class BranchInfo(val buildId: Long)

    companion object {
        fun branchesFromJson(text: String): Map<String, BranchInfo> {
            val o = runCatching { JSONObject(text) }.getOrNull() ?: return emptyMap()
            return o.keys().asSequence().associateWith { BranchInfo(o.optJSONObject(it)?.optLong("buildId") ?: 0L) }
        }
    }
}
