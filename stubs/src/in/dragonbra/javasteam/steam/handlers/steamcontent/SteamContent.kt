// Stand-in for JavaSteam's SteamContent handler (the served JavaSteam 1.2.0 has none), which asks
// Steam's content service for a manifest's request code and a content server's auth token over the
// Steam session: here the session is the Steam stand-in at [baseUrl], asked over HTTP. Only the
// members the app calls.
package `in`.dragonbra.javasteam.steam.handlers.steamcontent

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONObject

class SteamContent(private val baseUrl: String) {
    private fun post(path: String, body: JSONObject): JSONObject {
        val connection = URL("${baseUrl.trimEnd('/')}/$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            if (connection.responseCode != 200) throw IOException("Steam refused $path: ${connection.responseCode}")
            return JSONObject(connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
        } finally {
            connection.disconnect()
        }
    }

    /** The code that lets a content server hand out [manifestId] of [depotId], which the account holds through [appId]. */
    fun getManifestRequestCode(depotId: Int, appId: Int, manifestId: Long, branch: String, parentScope: CoroutineScope): Deferred<Long> =
        parentScope.async(Dispatchers.IO) {
            post("manifestcode", JSONObject().put("app", appId).put("depot", depotId).put("manifest", manifestId).put("branch", branch)).getLong("code")
        }

    /** A token for [host]'s chunks of [depotId], owned through [appId]. */
    fun getCDNAuthToken(appId: Int, depotId: Int, host: String, parentScope: CoroutineScope): Deferred<CDNAuthToken> =
        parentScope.async(Dispatchers.IO) {
            CDNAuthToken(post("cdntoken", JSONObject().put("app", appId).put("depot", depotId).put("host", host)).getString("token"))
        }
}
