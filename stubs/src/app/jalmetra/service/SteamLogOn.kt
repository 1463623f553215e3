// Stand-in for Steam's connection manager (the CM logon, the licence list it sends, its PICS
// product-info answers, a game's user stats, the account's friends and their invites to play, which JavaSteam's SteamClient would get over Steam's own protocol), which
// can't be had here: it asks the Steam stand-in at PrefManager.steamApiBaseUrl over HTTP, as the
// account the stand-in is told of, and hands back what a CM session would.
package app.jalmetra.service

import app.jalmetra.PrefManager
import app.jalmetra.optimize.objects
import app.jalmetra.utils.Net
import com.google.protobuf.ByteString
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverAppinfo.CMsgClientPICSProductInfoResponse
import `in`.dragonbra.javasteam.steam.handlers.steamapps.PICSProductInfo
import `in`.dragonbra.javasteam.types.SteamID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object SteamLogOn {
    /** A package the account holds: the apps and depots it grants. */
    class Licence(val packageId: Int, val appIds: List<Int>, val depotIds: List<Int>)

    /** The signed-in account, its licences and the refresh token a client signs in with again (SteamHost). */
    class Session(val steamId: SteamID, val licences: List<Licence>, val refreshToken: String)

    private suspend fun post(path: String, body: JSONObject): JSONObject? = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("${PrefManager.steamApiBaseUrl.trimEnd('/')}/$path")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        Net.http.newCall(request).execute().use { if (it.isSuccessful) JSONObject(it.body!!.string()) else null }
    }

    /** Logs on; null when the logon is refused. */
    suspend fun logOn(): Session? = post("logon", JSONObject())?.let { o ->
        Session(SteamID(o.getString("steamid").toLong()), o.optJSONArray("licenses").objects().map { l ->
            Licence(l.getInt("package_id"), l.getJSONArray("app_ids").ints(), l.getJSONArray("depot_ids").ints())
        }, o.getString("refresh_token"))
    }

    /** The product info of [appIds], as PICS answers it (the app info's text in its buffer, NUL-ended). */
    suspend fun productInfo(appIds: List<Int>): List<PICSProductInfo> {
        val answer = post("picsinfo", JSONObject().put("apps", JSONArray(appIds))) ?: return emptyList()
        val response = CMsgClientPICSProductInfoResponse.newBuilder()
        return answer.optJSONArray("apps").objects().map { o ->
            val info = CMsgClientPICSProductInfoResponse.AppInfo.newBuilder().setAppid(o.getInt("appid"))
                .setMissingToken(o.optBoolean("missing_token"))
            o.optString("buffer").takeIf(String::isNotEmpty)?.let { info.setBuffer(ByteString.copyFromUtf8(it + "\u0000")) }
            PICSProductInfo(response, info.build())
        }
    }

    /** The game's achievements, each with whether the account has it (api name, display name, hidden, unlocked). */
    suspend fun userStats(appId: Int): List<JSONObject> = post("userstats", JSONObject().put("app", appId))?.optJSONArray("achievements").objects()

    /** A friend: their name, and the game and lobby they are in (0: none). */
    class Friend(val name: String, val appId: Int, val lobbyId: Long)

    suspend fun friend(steamId: Long): Friend? =
        post("friend", JSONObject().put("steamid", steamId))?.let { Friend(it.getString("name"), it.getInt("app"), it.getLong("lobby")) }

    /** The steam ids of the friends whose invites to play came since the last call. */
    suspend fun gameInvites(): List<Long> = post("invites", JSONObject())?.optJSONArray("invites")?.let { a -> (0 until a.length()).map(a::getLong) }.orEmpty()

    private fun JSONArray.ints() = (0 until length()).map(::getInt)
}
