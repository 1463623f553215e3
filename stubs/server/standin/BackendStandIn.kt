// Stand-in for the app's own backend (JalmeTraApi.BASE_URL), which can't be reached from here. A
// small HTTP server on a free loopback port that answers the endpoints the app's clients call,
// working out each answer from the request and from what it keeps: the accounts and tokens it
// issued, Discord links, uploaded code maps, and (in their own files) shader pools, community
// themes, the theme store (DeckThemes), GOG's product API, Epic's sign-in and store, Nexus Mods, EA's accounts, licences and entitlements, (in Ubisoft.kt) the app's file host's Ubisoft helper archive and Ubisoft's launcher installer, Steam's store and (in Steam.kt) Steam's logon, licences and app info, the known and community configs, the app's newest release (its update), Optimize's outcome reports and events, and (in SupportDesk.kt) the support desk. Sign-in is a stand-in too: a device code (and a Discord link code) is approved by the
// server itself on its first poll. Paid plans stay unpaid: a checkout page never completes, a
// Play sync finds no purchase, and Optimize's next-rung asks are refused (entitlement_required).
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class BackendStandIn private constructor(private val server: HttpServer) : AutoCloseable {
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    private class Account(val id: String, var tier: String = "none", var trialAvailable: Boolean = true)

    private class DeviceCode(val userCode: String, var accountId: String? = null, var used: Boolean = false)

    private val random = SecureRandom()
    private val accounts = ConcurrentHashMap<String, Account>()
    private val deviceCodes = ConcurrentHashMap<String, DeviceCode>()
    private val accessTokens = ConcurrentHashMap<String, String>()
    private val refreshTokens = ConcurrentHashMap<String, String>()

    private class DiscordLink(val nonce: String, val device: String, var used: Boolean = false)

    private val discordLinks = ConcurrentHashMap<String, DiscordLink>()

    /** Code maps uploaded, by key. */
    val codeMaps = ConcurrentHashMap<String, ByteArray>()

    /** Optimize outcome reports received, by account id, and the telemetry events posted. */
    val optimizeOutcomes = ConcurrentHashMap<String, MutableList<JSONObject>>()
    val optimizeEvents: MutableList<JSONObject> = java.util.Collections.synchronizedList(ArrayList())

    /** Makes every access token issued so far invalid, as their expiry would. */
    fun expireAccessTokens() = accessTokens.clear()

    override fun close() {
        server.stop(0)
        ubisoft.close()
    }

    private fun token(bytes: Int = 24): String =
        ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    /** The theme store's stand-in, whose base URL is [themeStoreUrl]. */
    val themeStore = ThemeStore()
    val themeStoreUrl: String get() = "$baseUrl/deckthemes"

    /** GOG's product API, whose base URL is [gogApiUrl]. */
    val gogApi = GogApi { baseUrl }
    val gogApiUrl: String get() = "$baseUrl/gog"
    val gogContentUrl: String get() = "$baseUrl/gog-content"
    val gogAuthUrl: String get() = "$baseUrl/gog-auth"
    val gogEmbedUrl: String get() = "$baseUrl/gog-embed"
    val gogCloudStorageUrl: String get() = "$baseUrl/gog-cloud"
    val gogRemoteConfigUrl: String get() = "$baseUrl/gog-remote-config"
    val gogGamesDbUrl: String get() = "$baseUrl/gog-gamesdb"

    /** Epic's OAuth server, whose base URL is [epicAuthUrl]. */
    val epicAuth = EpicAuth()
    val epicAuthUrl: String get() = "$baseUrl/epic-auth"

    /** Epic's launcher service, catalog and CDN, whose base URLs are [epicLauncherUrl] and [epicCatalogUrl]. */
    val epicStore = EpicStore(epicAuth) { baseUrl }
    val epicLauncherUrl: String get() = "$baseUrl/epic-launcher"
    val epicCatalogUrl: String get() = "$baseUrl/epic-catalog"

    /** EA's account server and services, whose base URLs are [eaAuthUrl] and [eaServicesUrl]. */
    val ea = EaServer()
    val eaAuthUrl: String get() = "$baseUrl/ea-auth"
    val eaServicesUrl: String get() = "$baseUrl/ea"

    /** Nexus Mods' API, sign-in server and CDN, whose base URLs are [nexusApiUrl] and [nexusAuthUrl]. */
    val nexus = NexusMods { baseUrl }
    val nexusApiUrl: String get() = "$baseUrl/nexus/v1"
    val nexusAuthUrl: String get() = "$baseUrl/nexus-auth"
    val nexusWebUrl: String get() = "$baseUrl/nexus-web"

    /** Steam's store (search, app details), whose base URL is [steamStoreUrl]. */
    val steamStore = SteamStore()
    val steamStoreUrl: String get() = "$baseUrl/steam-store"

    /** Amazon Games' servers (sign-in, entitlements, manifests, files), whose base URL is [amazonApiUrl]. */
    val amazon = Amazon()
    val amazonApiUrl: String get() = "$baseUrl/amazon"

    /** The app's file host (the Ubisoft helper archive), whose base URL is [fileHostUrl], and Ubisoft's installer. */
    val ubisoft = Ubisoft { baseUrl }
    val fileHostUrl: String get() = "$baseUrl/files"

    /** Steam's servers (logon, licences, PICS), whose base URL is [steamApiUrl]. */
    val steam = Steam()
    val steamApiUrl: String get() = "$baseUrl/steam"

    /** Themes the accounts shared. */
    val communityThemes = CommunityThemes()

    /** Shader pools built from the databases uploaded to it. */
    val shaderPools = ShaderPools { baseUrl }

    /** The app's newest release, which the update service offers (none while null). */
    class AppRelease(val versionCode: Long, val versionName: String, val apk: ByteArray)

    @Volatile var appRelease: AppRelease? = null

    /** The known configs and the content packages they need. */
    val knownConfigs = KnownConfigs { baseUrl }

    /** The catalog's Steam titles and independent game packages. */
    val catalog = Catalog { baseUrl }

    /** The support desk: reports' conversations, and the reports relayed to Discord. */
    val support = SupportDesk { baseUrl }
    private val relayTokens = ConcurrentHashMap.newKeySet<String>()

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val bytes = ex.requestBody.readBytes()
        if (shaderPools.handle(ex, path, bytes)) return
        if (knownConfigs.handle(ex, path, bytes)) return
        if (catalog.handle(ex, path)) return
        if (communityThemes.handle(ex, path, bytes, accountOf(ex)?.id)) return
        if (themeStore.handle(ex, path)) return
        if (gogApi.handle(ex, path, bytes)) return
        if (steamStore.handle(ex, path)) return
        if (steam.handle(ex, path, bytes)) return
        if (amazon.handle(ex, path)) return
        if (ubisoft.handle(ex, path, bytes)) return
        if (epicAuth.handle(ex, path, bytes)) return
        if (epicStore.handle(ex, path)) return
        if (ea.handle(ex, path, bytes)) return
        if (nexus.handle(ex, path, bytes)) return
        if (support.handle(ex, path, bytes, accountOf(ex)?.id, ::claimReport, relayTokens)) return
        val body = bytes.toString(Charsets.UTF_8).let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        when {
            ex.requestMethod == "POST" && path == "/api/auth/device/start" -> ex.reply(200, startDevice())
            ex.requestMethod == "POST" && path == "/api/auth/device/poll" -> pollDevice(ex, body.optString("device_code"))
            ex.requestMethod == "POST" && path == "/api/auth/refresh" -> refresh(ex, body.optString("refresh_token"))
            ex.requestMethod == "GET" && path == "/api/support/status" -> ex.reply(200, JSONObject().put("available", true))
            ex.requestMethod == "GET" && path == "/api/app/update" -> ex.reply(200, appRelease?.let { release ->
                JSONObject().put("versionCode", release.versionCode).put("versionName", release.versionName).put("url", "$baseUrl/app/update.apk")
                    .put("size", release.apk.size).put("sha256", sha256Hex(release.apk))
            } ?: JSONObject().put("versionCode", 0))
            ex.requestMethod == "GET" && path == "/app/update.apk" && appRelease != null -> ex.replyBytes(200, appRelease!!.apk)
            ex.requestMethod == "POST" && path == "/api/support/discord/link" -> ex.reply(200, startDiscordLink(body.optString("device")))
            ex.requestMethod == "POST" && path == "/api/support/discord/link/poll" -> pollDiscordLink(ex, body)
            ex.requestMethod == "POST" && path == "/api/codemaps" -> storeCodeMap(ex, body)
            ex.requestMethod == "POST" && path == "/api/optimize/events" -> {
                body.optJSONArray("events")?.let { a -> (0 until a.length()).forEach { optimizeEvents += a.getJSONObject(it) } }
                ex.reply(200, JSONObject().put("ok", true))
            }
            ex.requestMethod == "POST" && path == "/api/billing/guest-checkout" ->
                ex.reply(200, startDevice().put("url", "$baseUrl/checkout/${token(8)}"))
            else -> {
                // Everything else is the account's: it needs a valid access token.
                val account = accountOf(ex) ?: return ex.reply(401, JSONObject().put("error", "unauthorized"))
                when {
                    ex.requestMethod == "GET" && path == "/api/account" -> ex.reply(200, accountJson(account))
                    ex.requestMethod == "POST" && path == "/api/billing/checkout" ->
                        if (account.tier != "none") ex.reply(409, JSONObject().put("error", "subscribed"))
                        else ex.reply(200, JSONObject().put("url", "$baseUrl/checkout/${token(8)}"))
                    ex.requestMethod == "POST" && path == "/api/billing/play/sync" -> ex.reply(200, accountJson(account))
                    // Without a plan there is nothing to serve: every ask is refused, and the
                    // refusal carries the account's entitlement (no trial here).
                    ex.requestMethod == "POST" && path == "/api/optimize/next-rung" -> ex.reply(200, JSONObject()
                        .put("status", "entitlement_required")
                        .put("message_id", token(6))
                        .put("entitlement", optimizeEntitlement(account)))
                    ex.requestMethod == "POST" && path == "/api/optimize/outcome" -> {
                        // A report is kept once per outcome_id, however often it is delivered.
                        val reports = optimizeOutcomes.getOrPut(account.id) { java.util.Collections.synchronizedList(ArrayList()) }
                        synchronized(reports) {
                            if (reports.none { it.optString("outcome_id") == body.optString("outcome_id") }) reports += body
                        }
                        ex.reply(200, JSONObject().put("ok", true).put("entitlement", optimizeEntitlement(account)))
                    }
                    else -> ex.reply(404, JSONObject().put("error", "not_found"))
                }
            }
        }
    }

    private fun accountOf(ex: HttpExchange): Account? =
        ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let(accessTokens::get)?.let(accounts::get)

    private fun startDevice(): JSONObject {
        val code = token()
        val userCode = (1..8).map { "BCDFGHJKLMNPQRSTVWXZ"[random.nextInt(20)] }.joinToString("")
        deviceCodes[code] = DeviceCode(userCode)
        return JSONObject()
            .put("device_code", code)
            .put("user_code", userCode)
            .put("verification_uri", "$baseUrl/device?code=$userCode")
            .put("expires_in", 600)
            .put("interval", 1)
    }

    private fun pollDevice(ex: HttpExchange, code: String) {
        val device = deviceCodes[code]
        if (device == null || device.used) return ex.reply(400, JSONObject().put("error", "expired_token"))
        // The stand-in approves the code itself, for a new account, on the first poll.
        val account = Account(id = "acct_" + token(6)).also { accounts[it.id] = it }
        device.accountId = account.id
        device.used = true
        ex.reply(200, issueTokens(account.id))
    }

    private fun startDiscordLink(device: String): JSONObject {
        val code = token(4)
        discordLinks[code] = DiscordLink(token(), device)
        return JSONObject()
            .put("code", code)
            .put("nonce", discordLinks.getValue(code).nonce)
            .put("url", "$baseUrl/discord/link/$code")
            .put("expires_in", 300)
            .put("interval", 1)
    }

    private fun pollDiscordLink(ex: HttpExchange, body: JSONObject) {
        val link = discordLinks[body.optString("code")]
            ?: return ex.reply(200, JSONObject().put("status", "expired"))
        if (link.nonce != body.optString("nonce")) return ex.reply(403, JSONObject().put("error", "bad_nonce"))
        if (link.used) return ex.reply(200, JSONObject().put("status", "expired"))
        // Approved on the first poll, as if the user had signed in to Discord on the linked device.
        link.used = true
        ex.reply(200, JSONObject().put("status", "done").put("token", token().also { relayTokens += it }).put("name", link.device))
    }

    private fun storeCodeMap(ex: HttpExchange, body: JSONObject) {
        val meta = body.optJSONObject("meta") ?: return ex.reply(400, JSONObject().put("error", "no meta"))
        val data = runCatching { java.util.Base64.getDecoder().decode(body.getString("data")) }.getOrNull()
            ?: return ex.reply(400, JSONObject().put("error", "no data"))
        val key = meta.optString("sha256").ifEmpty { return ex.reply(400, JSONObject().put("error", "no sha256")) }
        if (data.size > 32 shl 20) return ex.reply(413, JSONObject().put("error", "too large"))
        codeMaps[key] = data
        ex.reply(200, JSONObject().put("key", key))
    }

    private fun refresh(ex: HttpExchange, refreshToken: String) {
        val accountId = refreshTokens.remove(refreshToken) ?: return ex.reply(401, JSONObject().put("error", "invalid_grant"))
        ex.reply(200, issueTokens(accountId))
    }

    private fun issueTokens(accountId: String): JSONObject {
        val access = token()
        val refresh = token()
        accessTokens[access] = accountId
        refreshTokens[refresh] = accountId
        return JSONObject().put("access_token", access).put("refresh_token", refresh).put("expires_in", 3600)
    }

    /** An account with a plan may send reports; one without sends its first through its trial. */
    private fun claimReport(accountId: String): Boolean {
        val account = accounts[accountId] ?: return false
        if (account.tier != "none") return true
        if (!account.trialAvailable) return false
        account.trialAvailable = false
        return true
    }

    private fun optimizeEntitlement(a: Account) = JSONObject()
        .put("state", "none").put("tier", a.tier).put("trial_games_used", 0).put("trial_games_limit", 0)

    private fun accountJson(a: Account) =
        JSONObject().put("id", a.id).put("tier", a.tier).put("trial_available", a.trialAvailable)

    companion object {
        /** Starts a server on a free loopback port. */
        fun start(): BackendStandIn {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.executor = Executors.newCachedThreadPool()
            val standIn = BackendStandIn(server)
            server.createContext("/") { ex ->
                try {
                    standIn.route(ex)
                } catch (e: Exception) {
                    runCatching { ex.reply(500, JSONObject().put("error", e.toString())) }
                } finally {
                    ex.close()
                }
            }
            server.start()
            return standIn
        }
    }
}

/** [bytes]' SHA-256 in lowercase hex, as the clients compare it. */
internal fun sha256Hex(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

internal fun HttpExchange.reply(code: Int, json: JSONObject) = replyBytes(code, json.toString().toByteArray(), "application/json")

internal fun HttpExchange.replyBytes(code: Int, bytes: ByteArray, type: String = "application/octet-stream") {
    responseHeaders.add("Content-Type", type)
    sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) responseBody.use { it.write(bytes) }
}
