// Stand-in for Steam's servers (the connection manager's logon and SteamHost's with the token it
// issued, the account's licences, its friends and their invites to play, the Workshop items it subscribes to, PICS product info, the account's achievements in a game with their icons (a plain square each, gold for the unlocked art, grey for the locked), manifest request codes and CDN auth tokens) and its content servers (depot manifests and
// chunks), which can't be reached from here; the backend stand-in serves it under /steam, the base URL
// PrefManager.steamApiBaseUrl names. It keeps the one account it is told of ([accountName], [steamId]),
// the apps published into it, the packages the account holds and each manifest's files, and builds
// each app's info as PICS keeps it (KeyValue text: name, type, install folder, depots with their
// manifests per branch, OS and language, the branches' builds, where the saves are) from the app. A manifest is served as
// JSON (its files, each with its SHA-1 and its chunks'), only for the request code the code service
// gave the account; a chunk only with a CDN token issued for its depot.
package standin

import app.jalmetra.utils.SteamHostAuth
import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore

class Steam {
    /** A depot: its manifest per branch, and the OS and language it is for (blank: any). */
    class Depot(val id: Int, val manifests: Map<String, Long>, val os: String = "windows", val language: String = "")

    class Achievement(val name: String, val displayName: String, val hidden: Boolean = false)

    /** Where the game keeps its saves (the app info's ufs `savefiles`): a root such as WinAppDataLocal, a path under it, a file pattern. */
    class SaveFile(val root: String, val path: String, val pattern: String, val recursive: Boolean = false)

    /** An app; [unlocked] holds the api names of the achievements the account has. */
    class App(
        val id: Int,
        val name: String,
        val depots: List<Depot>,
        val buildId: Long = 1,
        val type: String = "Game",
        val achievements: List<Achievement> = emptyList(),
        val saveFiles: List<SaveFile> = emptyList(),
        val unlocked: MutableSet<String> = ConcurrentHashMap.newKeySet(),
    )

    /** The account a logon gets; none while null. */
    @Volatile var accountName: String? = null
    @Volatile var steamId: Long = 76561198000000001L

    val apps = ConcurrentHashMap<Int, App>()

    /** The packages the account holds, by id: the apps each grants. */
    val packages = ConcurrentHashMap<Int, List<Int>>()

    /** Each manifest's files (path to bytes), by manifest id. */
    val manifests = ConcurrentHashMap<Long, Map<String, ByteArray>>()

    var chunkSize = 8

    /** Serves chunks whose bytes are off by one, as a broken content server would. */
    @Volatile var corruptChunks = false

    /** While set, each chunk waits for a permit before it is served. */
    @Volatile var chunkGate: Semaphore? = null

    /** A friend of the account: their name, and the game and lobby they play in (0: none). */
    class Friend(val name: String, val appId: Int = 0, val lobbyId: Long = 0)

    val friends = ConcurrentHashMap<Long, Friend>()

    /** The friends' invites to play that the account's session has not heard yet, oldest first. */
    private val invites = java.util.concurrent.ConcurrentLinkedQueue<Long>()

    /** The friend [from] invites the account to their game. */
    fun invite(from: Long) {
        invites += from
    }

    /**
     * A Workshop item of [appId] that the account subscribes to: its file (served over HTTP), or with
     * a [manifest] the files of that manifest of the app's Workshop depot (the app's own id); its
     * preview and tags.
     */
    class PublishedFile(
        val id: Long,
        val appId: Int,
        val title: String,
        val fileName: String,
        val bytes: ByteArray,
        val tags: List<String> = emptyList(),
        val preview: ByteArray? = null,
        val timeUpdated: Int = 1,
        val manifest: Long = 0,
    )

    val publishedFiles = ConcurrentHashMap<Long, PublishedFile>()

    /** The published files whose download fails, as a content server that is down answers. */
    val publishedFilesDown: MutableSet<Long> = ConcurrentHashMap.newKeySet()

    /** The refresh tokens the logons issued and that still stand. */
    private val refreshTokens = ConcurrentHashMap.newKeySet<String>()

    /** Ends every issued token, as a sign-out elsewhere or an expiry would. */
    fun revokeTokens() = refreshTokens.clear()

    private val secret = ByteArray(16).also(SecureRandom()::nextBytes)
    private val cdnTokens = ConcurrentHashMap<String, Int>()

    private fun owned(appId: Int) = packages.values.any { appId in it }

    /** The app's info as PICS keeps it. */
    fun appInfoText(app: App): String = buildString {
        fun block(name: String, body: () -> Unit) { append("\"$name\"\n{\n"); body(); append("}\n") }
        fun pair(key: String, value: Any) = append("\"$key\"\t\t\"$value\"\n")
        block("appinfo") {
            pair("appid", app.id)
            block("common") { pair("name", app.name); pair("type", app.type) }
            block("config") { pair("installdir", app.name) }
            block("depots") {
                app.depots.forEach { depot ->
                    block(depot.id.toString()) {
                        block("config") { pair("oslist", depot.os); if (depot.language.isNotEmpty()) pair("language", depot.language) }
                        block("manifests") { depot.manifests.forEach { (branch, gid) -> block(branch) { pair("gid", gid) } } }
                    }
                }
                block("branches") { block("public") { pair("buildid", app.buildId) } }
            }
            block("ufs") {
                block("savefiles") {
                    app.saveFiles.forEachIndexed { i, save ->
                        block(i.toString()) { pair("root", save.root); pair("path", save.path); pair("pattern", save.pattern); pair("recursive", if (save.recursive) 1 else 0) }
                    }
                }
            }
        }
    }

    /** The code that lets the account fetch [manifest] of [depot], which it must hold through [appId]'s licence. */
    private fun requestCode(appId: Int, depot: Int, manifest: Long): Long? {
        val app = apps[appId]?.takeIf { owned(appId) } ?: return null
        if (app.depots.none { it.id == depot && manifest in it.manifests.values } && !isWorkshopManifest(appId, depot, manifest)) return null
        return ByteArray(8).also { System.arraycopy(digest("SHA-256", secret + "$depot/$manifest".toByteArray()), 0, it, 0, 8) }
            .fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xff) } and Long.MAX_VALUE
    }

    /** A manifest of [appId]'s Workshop depot (the app's own id) that one of its published files has. */
    private fun isWorkshopManifest(appId: Int, depot: Int, manifest: Long) = depot == appId && publishedFiles.values.any { it.appId == appId && it.manifest == manifest }

    private fun chunks(bytes: ByteArray) = (bytes.indices step chunkSize).map { bytes.copyOfRange(it, minOf(it + chunkSize, bytes.size)) }

    fun handle(ex: HttpExchange, path: String, body: ByteArray): Boolean {
        if (!path.startsWith("/steam/")) return false
        val account = accountName
        val json = if (ex.requestMethod == "POST") JSONObject(body.toString(Charsets.UTF_8)) else JSONObject()
        val parts = path.removePrefix("/steam/").split('/')
        when {
            account == null -> ex.reply(401, JSONObject().put("eresult", "InvalidPassword"))
            path == "/steam/logon" -> ex.reply(200, JSONObject().put("steamid", steamId.toString()).put("account_name", account)
                .put("refresh_token", hex(ByteArray(16).also(SecureRandom()::nextBytes)).also { refreshTokens += it })
                .put("licenses", JSONArray(packages.map { (id, appIds) ->
                    JSONObject().put("package_id", id).put("app_ids", JSONArray(appIds))
                        .put("depot_ids", JSONArray(appIds.flatMap { apps[it]?.depots.orEmpty().map(Depot::id) }))
                })))
            path == "/steam/picsinfo" -> {
                // The apps asked for that the account holds; the others come back as missing a token.
                val asked = json.getJSONArray("apps")
                val infos = (0 until asked.length()).map { asked.getInt(it) }.map { id ->
                    val app = apps[id]?.takeIf { owned(id) }
                    val text = app?.let(::appInfoText)
                    JSONObject().put("appid", id).put("missing_token", app == null).apply {
                        if (text != null) put("buffer", text).put("sha", hex(digest("SHA-1", text.toByteArray())))
                    }
                }
                ex.reply(200, JSONObject().put("apps", JSONArray(infos)))
            }
            // SteamHost's logon, with the token it was handed sealed for the app's package (SteamHostAuth).
            path == "/steam/hostlogon" -> if (refreshTokens.any { SteamHostAuth.seal(json.getString("package"), it) == json.getString("sealed_token") }) {
                ex.reply(200, JSONObject().put("steamid", steamId.toString()))
            } else {
                ex.reply(401, JSONObject().put("eresult", "AccessDenied"))
            }
            path == "/steam/invites" -> ex.reply(200, JSONObject().put("invites", JSONArray(generateSequence { invites.poll() }.toList())))
            path == "/steam/friend" -> friends[json.getLong("steamid")]?.let { ex.reply(200, JSONObject().put("name", it.name).put("app", it.appId).put("lobby", it.lobbyId)) }
                ?: ex.reply(404, JSONObject().put("eresult", "InvalidSteamID"))
            // A page of the account's subscribed Workshop items in an app (pages count from 1).
            path == "/steam/publishedfile/getuserfiles" -> if (json.getLong("steamid") != steamId) ex.reply(403, JSONObject()) else {
                val base = "http://${ex.requestHeaders.getFirst("Host")}/steam"
                val all = publishedFiles.values.filter { it.appId == json.getInt("appid") }.sortedBy { it.id }
                val perPage = json.getInt("numperpage").coerceAtLeast(1)
                ex.reply(200, JSONObject().put("result", 1).put("total", all.size).put("publishedfiledetails", JSONArray(
                    all.drop((json.getInt("page") - 1) * perPage).take(perPage).map { f ->
                        JSONObject().put("publishedfileid", f.id).put("consumer_appid", f.appId).put("title", f.title).put("file_size", f.bytes.size)
                            .put("time_updated", f.timeUpdated).put("filename", f.fileName).put("hcontent_file", f.manifest)
                            .put("file_url", if (f.manifest == 0L) "$base/ugc/${f.id}" else "")
                            .put("preview_url", if (f.preview != null) "$base/ugcpreview/${f.id}" else "").put("tags", JSONArray(f.tags))
                    },
                )))
            }
            parts.size == 2 && parts[0] == "ugc" -> publishedFiles[parts[1].toLong()]?.takeIf { it.id !in publishedFilesDown }
                ?.let { ex.replyBytes(200, it.bytes) } ?: ex.reply(503, JSONObject())
            parts.size == 2 && parts[0] == "ugcpreview" -> publishedFiles[parts[1].toLong()]?.preview?.let { ex.replyBytes(200, it, "image/png") }
                ?: ex.reply(404, JSONObject())
            path == "/steam/userstats" -> apps[json.getInt("app")]?.takeIf { owned(it.id) }?.let { app ->
                val icons = "http://${ex.requestHeaders.getFirst("Host")}/steam/achievementicon"
                ex.reply(200, JSONObject().put("achievements", JSONArray(app.achievements.map {
                    JSONObject().put("name", it.name).put("display_name", it.displayName).put("hidden", it.hidden).put("unlocked", it.name in app.unlocked)
                        .put("icon", "$icons/unlocked.png").put("icon_gray", "$icons/locked.png")
                })))
            } ?: ex.reply(403, JSONObject().put("eresult", "AccessDenied"))
            parts.size == 2 && parts[0] == "achievementicon" -> ex.replyBytes(200, ByteArrayOutputStream().also { out ->
                val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
                image.createGraphics().apply { color = if (parts[1] == "unlocked.png") Color(0xE0A526) else Color(0x6B6B6B); fillRect(0, 0, 64, 64); dispose() }
                ImageIO.write(image, "png", out)
            }.toByteArray(), "image/png")
            path == "/steam/manifestcode" -> requestCode(json.getInt("app"), json.getInt("depot"), json.getLong("manifest"))
                ?.let { ex.reply(200, JSONObject().put("code", it)) } ?: ex.reply(403, JSONObject().put("eresult", "AccessDenied"))
            path == "/steam/cdntoken" -> {
                val appId = json.getInt("app")
                val depot = json.getInt("depot")
                if (!owned(appId) || (apps[appId]?.depots?.none { it.id == depot } != false && depot != appId)) return true.also { ex.reply(403, JSONObject()) }
                val token = hex(ByteArray(12).also(SecureRandom()::nextBytes))
                cdnTokens[token] = depot
                ex.reply(200, JSONObject().put("token", token))
            }
            parts.size == 5 && parts[0] == "depot" && parts[2] == "manifest" -> {
                // depot/<depot>/manifest/<gid>/<request code>
                val depot = parts[1].toInt()
                val gid = parts[3].toLong()
                val appId = apps.values.firstOrNull { app -> app.depots.any { it.id == depot } }?.id ?: apps[depot]?.id
                val files = manifests[gid]
                if (appId == null || files == null || requestCode(appId, depot, gid) != parts[4].toLongOrNull()) return true.also { ex.reply(401, JSONObject()) }
                ex.reply(200, JSONObject().put("files", JSONArray(files.map { (name, bytes) ->
                    JSONObject().put("name", name).put("size", bytes.size).put("sha1", hex(digest("SHA-1", bytes)))
                        .put("chunks", JSONArray(chunks(bytes).map { hex(digest("SHA-1", it)) }))
                })))
            }
            parts.size == 4 && parts[0] == "depot" && parts[2] == "chunk" -> {
                // depot/<depot>/chunk/<sha1>?token=…
                val token = ex.requestURI.rawQuery.orEmpty().substringAfter("token=", "")
                if (cdnTokens[token] != parts[1].toInt()) return true.also { ex.reply(403, JSONObject()) }
                val chunk = manifests.values.asSequence().flatMap { it.values }.flatMap { chunks(it) }.firstOrNull { hex(digest("SHA-1", it)) == parts[3] }
                    ?: return true.also { ex.reply(404, JSONObject()) }
                chunkGate?.acquire()
                ex.replyBytes(200, if (corruptChunks) chunk.map { (it + 1).toByte() }.toByteArray() else chunk)
            }
            else -> ex.reply(404, JSONObject().put("error", "not_found"))
        }
        return true
    }

    private fun digest(algorithm: String, bytes: ByteArray) = MessageDigest.getInstance(algorithm).digest(bytes)

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}
