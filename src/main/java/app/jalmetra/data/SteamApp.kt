package app.jalmetra.data

import app.jalmetra.enums.AppType
import org.json.JSONObject

/**
 * A Steam app as the `steam_app` table knows it (what the app reads of it): its name, type,
 * branches and install script. [branches] is stored as JSON, `{"<branch>": {"buildId": <id>}}`.
 */
data class SteamApp(
    val id: Int,
    val name: String,
    val type: AppType,
    val branches: Map<String, BranchInfo>,
    /** The app's install script (a path in its folder), from its app info; empty when it names none. */
    val installScript: String = "",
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
