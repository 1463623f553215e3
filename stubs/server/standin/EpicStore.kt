// Stand-in for Epic's launcher service (PrefManager.epicLauncherBaseUrl, under /epic-launcher), catalog
// (PrefManager.epicCatalogBaseUrl, under /epic-catalog) and CDN (/epic-cdn), which can't be reached from
// here. For the account signed in at EpicAuth it lists the owned apps' Live builds, gives their catalog
// details (a DLC names its game) and each build's manifest URL, and serves the build's binary manifest
// and its zlib-compressed chunks, which it cuts from the apps published into it.
package standin

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.DeflaterOutputStream

/**
 * Publishing an app cuts each file into chunkSize pieces. Each piece gets a random GUID and a hash
 * taken from the first eight bytes of its SHA-1, read big-endian. The chunk files and the app's
 * binary manifest are stored under `<appName>/<version>`. handle then answers the launcher,
 * catalog and CDN routes from these maps: the launcher and catalog routes need a token from
 * EpicAuth.accessTokens, while the CDN route needs only the `f_token=standin` query. Because the
 * GUIDs are random, publishing the same app again gives every chunk a new name.
 */
class EpicStore(private val auth: EpicAuth, private val baseUrl: () -> String) {
    /** An app of the store: its Live build [version] with its [files]; a DLC names its game's catalog id. */
    class App(
        val appName: String, val title: String, val namespace: String, val catalogId: String, val version: String,
        val files: Map<String, ByteArray>, val launchExe: String = "", val mainGameCatalogId: String? = null,
    )

    /** The size files are cut into. */
    var chunkSize = 1 shl 20

    /** When set, chunks are served with data that doesn't match the manifest. */
    @Volatile var corruptChunks = false

    /** The apps the signed-in account owns, by app name. */
    val owned = ConcurrentHashMap.newKeySet<String>()

    private val apps = ConcurrentHashMap<String, App>()
    private val manifests = ConcurrentHashMap<String, ByteArray>()
    private val chunks = ConcurrentHashMap<String, Pair<ByteArray, ByteArray>>()

    private class Chunk(val guid: IntArray, val hash: Long, val data: ByteArray) {
        val sha1: ByteArray = sha1(data)
        val name get() = "%02d/%016X_%s.chunk".format(Locale.ROOT, group, hash, guid.joinToString("") { "%08X".format(it) })
        val group get() = ((hash ushr 1) % 100).toInt()
    }

    fun publish(app: App) {
        apps[app.appName] = app
        val cut = app.files.mapValues { (_, bytes) ->
            (bytes.indices step chunkSize).map { bytes.copyOfRange(it, minOf(it + chunkSize, bytes.size)) }.map { data ->
                val uuid = UUID.randomUUID()
                Chunk(intArrayOf((uuid.mostSignificantBits ushr 32).toInt(), uuid.mostSignificantBits.toInt(), (uuid.leastSignificantBits ushr 32).toInt(), uuid.leastSignificantBits.toInt()),
                    ByteBuffer.wrap(sha1(data)).long, data)
            }
        }
        // Each chunk is kept twice: as built, and with every byte XORed with 0x5a. Setting
        // corruptChunks therefore switches the CDN, without republishing, to chunks whose data no
        // longer matches the manifest's SHA-1 and hash. Epic's real CDN has no such switch.
        cut.values.flatten().forEach { chunks["${app.appName}/${app.version}/ChunksV4/${it.name}"] = chunkFile(it, it.data) to chunkFile(it, it.data.map { b -> (b.toInt() xor 0x5a).toByte() }.toByteArray()) }
        manifests["${app.appName}/${app.version}"] = manifest(app, cut)
    }

    private fun chunkFile(chunk: Chunk, data: ByteArray): ByteArray {
        val packed = deflate(data)
        return Le().int(0xB1FE3AA2.toInt()).int(3).int(66).int(packed.size).guid(chunk.guid).long(chunk.hash).byte(1).bytes(chunk.sha1).byte(3)
            .int(data.size).bytes(packed).toByteArray()
    }

    private fun manifest(app: App, cut: Map<String, List<Chunk>>): ByteArray {
        val all = cut.values.flatten()
        val meta = Le().byte(0).int(18).byte(0).int(0).fstring(app.appName).fstring(app.version).fstring(app.launchExe).fstring("")
            .int(0).fstring("").fstring("").fstring("")
        val chunkList = Le().byte(0).int(all.size).apply {
            all.forEach { guid(it.guid) }; all.forEach { long(it.hash) }; all.forEach { bytes(it.sha1) }
            all.forEach { byte(it.group) }; all.forEach { int(it.data.size) }; all.forEach { long(chunkFile(it, it.data).size.toLong()) }
        }
        val fileList = Le().byte(0).int(cut.size).apply {
            cut.keys.forEach { fstring(it) }; cut.keys.forEach { fstring("") }; cut.keys.forEach { bytes(sha1(app.files.getValue(it))) }
            cut.keys.forEach { byte(0) }; cut.keys.forEach { int(0) }
            cut.values.forEach { parts -> int(parts.size); parts.forEach { int(28).guid(it.guid).int(0).int(it.data.size) } }
        }
        val data = Le().section(meta).section(chunkList).section(fileList).section(Le().byte(0).int(0)).toByteArray()
        val packed = deflate(data)
        return Le().int(0x44BEC00C).int(41).int(data.size).int(packed.size).bytes(sha1(data)).byte(1).int(18).bytes(packed).toByteArray()
    }

    fun handle(ex: HttpExchange, path: String): Boolean {
        val parts = path.split('/').drop(1)
        val signedIn = ex.requestHeaders.getFirst("Authorization")?.let { it.substringAfter(' ') in auth.accessTokens } == true
        when (parts.firstOrNull()) {
            "epic-launcher" -> when {
                !signedIn -> ex.reply(401, JSONObject().put("errorCode", "errors.com.epicgames.common.authentication.token_verification_failed"))
                path == "/epic-launcher/launcher/api/public/assets/Windows" -> ex.replyBytes(200, JSONArray(owned.mapNotNull(apps::get).map {
                    JSONObject().put("appName", it.appName).put("labelName", "Live").put("buildVersion", it.version)
                        .put("catalogItemId", it.catalogId).put("namespace", it.namespace).put("assetId", it.appName)
                }).toString().toByteArray(), "application/json")
                parts.size == 16 && parts[15] == "Live" && apps[parts[13]]?.takeIf { it.appName in owned } != null -> {
                    val app = apps.getValue(parts[13])
                    ex.reply(200, JSONObject().put("elements", JSONArray().put(JSONObject().put("appName", app.appName).put("labelName", "Live")
                        .put("buildVersion", app.version).put("manifests", JSONArray().put(JSONObject()
                            .put("uri", "${baseUrl()}/epic-cdn/Builds/${app.appName}/${app.version}/${app.appName}.manifest")
                            .put("queryParams", JSONArray().put(JSONObject().put("name", "f_token").put("value", "standin"))))))))
                }
                else -> ex.reply(404, JSONObject().put("errorCode", "errors.com.epicgames.not_found"))
            }
            "epic-catalog" -> {
                val ids = ex.requestURI.query.orEmpty().split('&').firstOrNull { it.startsWith("id=") }?.removePrefix("id=").orEmpty().split(',')
                val items = apps.values.filter { it.catalogId in ids }.associate { app ->
                    app.catalogId to JSONObject().put("id", app.catalogId).put("title", app.title)
                        .put("categories", JSONArray().put(JSONObject().put("path", if (app.mainGameCatalogId != null) "addons" else "games")))
                        .apply { app.mainGameCatalogId?.let { put("mainGameItem", JSONObject().put("id", it)) } }
                }
                if (signedIn) ex.reply(200, JSONObject(items)) else ex.reply(401, JSONObject())
            }
            "epic-cdn" -> {
                val key = parts.drop(2).joinToString("/")
                val served = manifests[key.substringBeforeLast('/')]?.takeIf { key.endsWith(".manifest") }
                    ?: chunks[key]?.let { if (corruptChunks) it.second else it.first }
                if (served != null && ex.requestURI.query == "f_token=standin") ex.replyBytes(200, served) else ex.reply(404, JSONObject())
            }
            else -> return false
        }
        return true
    }

    /** A little-endian writer of the manifest's and chunks' fields. */
    private class Le {
        private val out = ByteArrayOutputStream()
        private fun put(size: Int, fill: ByteBuffer.() -> Unit) = apply { out.write(ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(fill).array()) }
        fun int(v: Int) = put(4) { putInt(v) }
        fun long(v: Long) = put(8) { putLong(v) }
        fun byte(v: Int) = apply { out.write(v) }
        fun bytes(v: ByteArray) = apply { out.write(v) }
        fun guid(v: IntArray) = apply { v.forEach { int(it) } }
        fun fstring(v: String) = if (v.isEmpty()) int(0) else int(v.length + 1).bytes(v.toByteArray()).byte(0)
        fun section(body: Le) = int(body.out.size() + 4).bytes(body.toByteArray())
        fun toByteArray(): ByteArray = out.toByteArray()
    }

    private companion object {
        fun sha1(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-1").digest(bytes)
        fun deflate(bytes: ByteArray) = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(bytes) } }.toByteArray()
    }
}
