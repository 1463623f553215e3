// Stand-in for Amazon's sign-in (a web login, for which the tree has no screen): it signs in as the
// account the Amazon stand-in at PrefManager.amazonApiBaseUrl is told of and hands back the
// session's access token.
package app.jalmetra.service.amazon

import app.jalmetra.PrefManager
import app.jalmetra.utils.Net
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object AmazonSignIn {
    /** The access token; null when the sign-in is refused. */
    suspend fun signIn(): String? = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("${PrefManager.amazonApiBaseUrl.trimEnd('/')}/signin").post(ByteArray(0).toRequestBody()).build()
        Net.http.newCall(request).execute().use { if (it.isSuccessful) JSONObject(it.body!!.string()).getString("access_token") else null }
    }
}
