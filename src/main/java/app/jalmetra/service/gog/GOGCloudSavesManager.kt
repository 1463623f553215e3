package app.jalmetra.service.gog

import android.content.Context
import app.jalmetra.PrefManager
import app.jalmetra.service.gog.api.GOGApiClient
import app.jalmetra.utils.CloudSaveBackupManager
import app.jalmetra.utils.ContainerUtils
import app.jalmetra.utils.Net
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import timber.log.Timber

/**
 * A GOG game's cloud saves. The game's client (the `clientId` of its installed build's manifest)
 * names its save locations in GOG's remote config (base URL [PrefManager.gogRemoteConfigBaseUrl]);
 * each location's files are kept in GOG's cloud storage ([PrefManager.gogCloudStorageBaseUrl]) as
 * `<location name>/<path>`, with their MD5 and time.
 */
object GOGCloudSavesManager {
    private const val TAG = "GOGCloudSaves"

    /** Where GOG keeps a client's saves when its config names no location. */
    private const val DEFAULT_LOCATION = "<?APPLICATION_DATA_LOCAL?>/GOG.com/Galaxy/Applications/<?CLIENT_ID?>/Storage/Shared/Files"

    private class RemoteFile(val hash: String, val lastModified: Long)

    /**
     * Syncs the saves of the GOG game [appId] ("auto" is the only [preferredAction] offered: a file
     * only one side has is copied to the other, and where both differ the newer one wins). Local
     * files that a download replaces are backed up first. True when every file is in sync.
     */
    suspend fun syncCloudSaves(context: Context, appId: String, preferredAction: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val gameId = ContainerUtils.extractGameIdFromContainerId(appId).toString()
            val installDir = GOGService.getInstallPath(gameId)?.let(::File) ?: throw IOException("$appId is not installed")
            val clientId = GOGManifestUtils.readLocalManifest(installDir)?.optString("clientId").orEmpty()
            if (clientId.isEmpty()) throw IOException("$appId's build names no client")
            val credentials = GOGAuthManager.getStoredCredentials(context).getOrThrow()
            val users = File(ContainerUtils.getContainer(context, appId).rootDir, ".wine/drive_c/users/xuser")
            val locations = saveLocations(clientId).mapValues { (_, location) -> resolve(location, clientId, installDir, users) }
            val storage = "${PrefManager.gogCloudStorageBaseUrl.trimEnd('/')}/v1/${credentials.userId}/$clientId"
            fun request(name: String = "") = Request.Builder().url(if (name.isEmpty()) storage else "$storage/$name")
                .header("Authorization", "Bearer ${credentials.accessToken}")

            val remote = call(request().header("Accept", "application/json").build()).let { JSONArray(it.decodeToString()) }
                .let { list -> (0 until list.length()).map(list::getJSONObject) }
                .filter { it.optString("name").substringBefore('/') in locations }
                .associate { it.optString("name") to RemoteFile(it.optString("hash"), Instant.parse(it.optString("last_modified")).toEpochMilli()) }
            val local = locations.flatMap { (name, dir) ->
                dir.walkTopDown().filter { it.isFile }.map { "$name/${it.relativeTo(dir).invariantSeparatorsPath}" to it }
            }.toMap()

            val downloads = remote.filter { (name, file) ->
                val mine = local[name]
                mine == null || md5(mine.readBytes()) != file.hash && file.lastModified > mine.lastModified()
            }
            val uploads = local.filter { (name, mine) ->
                val theirs = remote[name]
                theirs == null || md5(mine.readBytes()) != theirs.hash && name !in downloads
            }
            if (downloads.keys.any { it in local }) {
                val roots = locations.map { (name, dir) -> CloudSaveBackupManager.BackupRoot(name, dir) }
                CloudSaveBackupManager.backup(context, CloudSaveBackupManager.PROVIDER_GOG, gameId, roots)
            }
            downloads.forEach { (name, file) ->
                val dir = locations.getValue(name.substringBefore('/'))
                val target = File(dir, name.substringAfter('/'))
                if (!target.canonicalFile.toPath().startsWith(dir.canonicalFile.toPath())) return@forEach
                target.parentFile?.mkdirs()
                target.writeBytes(call(request(name).build()))
                target.setLastModified(file.lastModified)
            }
            uploads.forEach { (name, mine) ->
                val bytes = mine.readBytes()
                call(request(name).header("Etag", md5(bytes))
                    .header("X-Object-Meta-LocalLastModified", Instant.ofEpochMilli(mine.lastModified()).toString())
                    .put(bytes.toRequestBody()).build())
            }
            Timber.tag(TAG).i("$appId: ${downloads.size} downloaded, ${uploads.size} uploaded")
        }.onFailure { Timber.tag(TAG).w(it, "Cloud sync of $appId failed") }.isSuccess
    }

    /** The client's save locations by name, as its remote config gives them (GOG's default when none). */
    private suspend fun saveLocations(clientId: String): Map<String, String> {
        val url = "${PrefManager.gogRemoteConfigBaseUrl.trimEnd('/')}/components/galaxy_client/clients/$clientId?component_version=2.0.45"
        val cloud = GOGApiClient.getJson(url).getOrThrow()
            .optJSONObject("content")?.optJSONObject("Windows")?.optJSONObject("cloudStorage")
        val locations = cloud?.optJSONArray("locations") ?: JSONArray()
        return (0 until locations.length()).map(locations::getJSONObject)
            .associate { it.optString("name") to it.optString("location") }
            .ifEmpty { mapOf("__default" to DEFAULT_LOCATION) }
    }

    /** A location's folder in the game's container (or its install folder). */
    private fun resolve(location: String, clientId: String, installDir: File, users: File): File {
        val folders = mapOf(
            "<?INSTALL?>" to installDir.path,
            "<?DOCUMENTS?>" to "$users/Documents",
            "<?SAVED_GAMES?>" to "$users/Saved Games",
            "<?APPLICATION_DATA_LOCAL?>" to "$users/AppData/Local",
            "<?APPLICATION_DATA_LOCAL_LOW?>" to "$users/AppData/LocalLow",
            "<?APPLICATION_DATA_ROAMING?>" to "$users/AppData/Roaming",
            "<?CLIENT_ID?>" to clientId,
        )
        val path = folders.entries.fold(location.replace('\\', '/')) { path, (token, folder) -> path.replace(token, folder) }
        if ("<?" in path) throw IOException("Unknown folder in save location $location")
        return File(path)
    }

    private fun call(request: Request): ByteArray = Net.http.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw IOException("HTTP ${response.code} from ${request.url}")
        response.body!!.bytes()
    }

    private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
}
