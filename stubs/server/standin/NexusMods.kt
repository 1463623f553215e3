// Stand-in for Nexus Mods' API (PrefManager.nexusApiBaseUrl), sign-in server (PrefManager.nexusAuthBaseUrl)
// and file CDN, which can't be reached from here; the backend stand-in serves them under /nexus,
// /nexus-auth and /nexus-cdn. It describes the mods published into it and their files, and hands out
// a file's download link to a premium account, or with the key that the website (/nexus-web) puts in
// the `nxm://` link its file page sends the browser to. Sign-in is a stand-in too: the sign-in page sends the
// browser straight back to the app with a code, the token server approves any code once, and the account
// is [accountName], premium while [premium].
package standin

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class NexusMods(private val baseUrl: () -> String) {
    class File(val id: Long, val name: String, val fileName: String, val version: String, val category: String, val bytes: ByteArray)

    class Mod(val domain: String, val id: Long, val name: String, val version: String, val summary: String, val files: List<File>)

    /** A collection: the files of published mods it installs (mod id, file id, optional). */
    class Collection(val domain: String, val slug: String, val name: String, val files: List<Triple<Long, Long, Boolean>>)

    val collections = ConcurrentHashMap<String, Collection>()

    /** The mods published, by `<game domain>/<mod id>`. */
    val mods = ConcurrentHashMap<String, Mod>()

    fun publish(mod: Mod) {
        mods["${mod.domain}/${mod.id}"] = mod
    }

    val accountName = "NexusPlayer"
    @Volatile var premium = true

    /** Keys the website issued in its links, to the file (`<domain>/<mod>/<file>`) each lets download. */
    private val websiteKeys = ConcurrentHashMap<String, String>()

    private val accessTokens = ConcurrentHashMap.newKeySet<String>()
    private val refreshTokens = ConcurrentHashMap.newKeySet<String>()

    /** Codes already exchanged: a code is good once. */
    private val redeemedCodes = ConcurrentHashMap.newKeySet<String>()

    private fun issueTokens(): JSONObject = JSONObject()
        .put("access_token", UUID.randomUUID().toString().also { accessTokens += it })
        .put("refresh_token", UUID.randomUUID().toString().also { refreshTokens += it })
        .put("expires_in", 21600)
        .put("token_type", "Bearer")

    private fun form(text: String): Map<String, String> = text.split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    fun handle(ex: HttpExchange, path: String, body: ByteArray): Boolean {
        when {
            path == "/nexus-auth/oauth/authorize" -> {
                val redirect = form(ex.requestURI.rawQuery.orEmpty())["redirect_uri"].orEmpty()
                ex.responseHeaders.add("Location", "$redirect?code=${URLEncoder.encode(UUID.randomUUID().toString(), "UTF-8")}")
                ex.sendResponseHeaders(302, -1)
                ex.close()
            }
            path == "/nexus-auth/oauth/token" -> {
                val params = form(body.toString(Charsets.UTF_8))
                when {
                    params["grant_type"] == "authorization_code" && !params["code"].isNullOrEmpty() && redeemedCodes.add(params["code"]!!) -> ex.reply(200, issueTokens())
                    params["grant_type"] == "refresh_token" && refreshTokens.remove(params["refresh_token"]) -> ex.reply(200, issueTokens())
                    else -> ex.reply(400, JSONObject().put("error", "invalid_grant"))
                }
            }
            path.startsWith("/nexus-auth/") || path.startsWith("/nexus/") ->
                when {
                    ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") !in accessTokens ->
                        ex.reply(401, JSONObject().put("message", "Please provide a valid access token"))
                    path == "/nexus/v2/graphql" -> collection(ex, JSONObject(body.toString(Charsets.UTF_8)).optJSONObject("variables") ?: JSONObject())
                    else -> api(ex, path)
                }
            path.startsWith("/nexus-web/") -> {
                // A file's page with nmm=1, as its "Mod Manager Download" button opens it: the link with a key.
                val (domain, _, modId) = path.removePrefix("/nexus-web/").split('/')
                val fileId = form(ex.requestURI.rawQuery.orEmpty())["file_id"].orEmpty()
                val key = UUID.randomUUID().toString().also { websiteKeys[it] = "$domain/$modId/$fileId" }
                val expires = System.currentTimeMillis() / 1000 + 3600
                ex.responseHeaders.add("Location", "nxm://$domain/mods/$modId/files/$fileId?key=$key&expires=$expires&user_id=1")
                ex.sendResponseHeaders(302, -1)
                ex.close()
            }
            path.startsWith("/nexus-cdn/") -> {
                val (domain, modId, fileId) = path.removePrefix("/nexus-cdn/").split('/')
                val file = mods["$domain/$modId"]?.files?.firstOrNull { it.id.toString() == fileId }
                if (file == null) ex.reply(404, JSONObject().put("message", "No file")) else ex.replyBytes(200, file.bytes)
            }
            else -> return false
        }
        return true
    }

    private fun api(ex: HttpExchange, path: String) {
        val roles = JSONArray(listOfNotNull("member", "premium".takeIf { premium }))
        val parts = path.removePrefix("/nexus/v1/").removeSuffix(".json").split('/')
        val mod = if (parts.size >= 4 && parts[0] == "games" && parts[2] == "mods") mods["${parts[1]}/${parts[3]}"] else null
        val file = mod?.files?.firstOrNull { parts.size >= 6 && parts[4] == "files" && it.id.toString() == parts[5] }
        when {
            path == "/nexus-auth/oauth/userinfo" -> ex.reply(200, JSONObject().put("sub", "1").put("name", accountName).put("membership_roles", roles))
            parts == listOf("users", "validate") -> ex.reply(200, JSONObject().put("name", accountName).put("is_premium", premium))
            mod == null -> ex.reply(404, JSONObject().put("message", "No Mod found"))
            parts.size == 4 -> ex.reply(200, JSONObject().put("name", mod.name).put("version", mod.version).put("summary", mod.summary))
            parts.size == 5 && parts[4] == "files" -> ex.reply(200, JSONObject().put("files", JSONArray(mod.files.map {
                JSONObject().put("file_id", it.id).put("name", it.name).put("file_name", it.fileName).put("version", it.version)
                    .put("size_kb", it.bytes.size / 1024).put("category_name", it.category)
            })))
            file == null -> ex.reply(404, JSONObject().put("message", "No File found"))
            parts.size == 7 && parts[6] == "download_link" && !premium &&
                websiteKeys[form(ex.requestURI.rawQuery.orEmpty())["key"].orEmpty()] != "${mod.domain}/${mod.id}/${file.id}" ->
                ex.reply(403, JSONObject().put("message", "You don't have permission to get download links from the API without visting nexusmods.com"))
            parts.size == 7 && parts[6] == "download_link" -> ex.reply200Array(
                JSONArray().put(JSONObject().put("name", "Stand-in CDN").put("short_name", "CDN").put("URI", "${baseUrl()}/nexus-cdn/${mod.domain}/${mod.id}/${file.id}")),
            )
            else -> ex.reply(404, JSONObject().put("message", "Not found"))
        }
    }

    /** The one GraphQL query the app asks: a collection's revision by its slug and game. */
    private fun collection(ex: HttpExchange, variables: JSONObject) {
        val collection = collections.values.firstOrNull { it.slug == variables.optString("slug") && it.domain == variables.optString("domainName") }
        val revision = collection?.let {
            JSONObject().put("collection", JSONObject().put("name", it.name)).put("modFiles", JSONArray(it.files.map { (modId, fileId, optional) ->
                JSONObject().put("fileId", fileId).put("optional", optional)
                    .put("file", JSONObject().put("modId", modId).put("name", mods["${it.domain}/$modId"]?.name.orEmpty()))
            }))
        }
        ex.reply(200, JSONObject().put("data", JSONObject().put("collectionRevision", revision ?: JSONObject.NULL)))
    }

    private fun HttpExchange.reply200Array(array: JSONArray) = replyBytes(200, array.toString().toByteArray(), "application/json")
}
