/*
 * Uploads one gzipped code map and the JSON that describes it to the backend's /api/codemaps in a
 * single blocking call. The result is the key the backend stores it under. The token is sent only
 * when a session exists, and network or parse failures come back as NetworkError rather than being
 * thrown.
 */
package app.jalmetra.api

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.Base64

/** Uploads FEX code maps: one gzipped map with the JSON that describes it. Blocking; call off the main thread. */
object CodeMapApi {
    data class Uploaded(val key: String)

    fun upload(meta: JSONObject, gz: File): ApiResult<Uploaded> = try {
        /**
         * The whole file is read into memory and Base64-encoded inside the JSON, so the body is
         * about a third larger than the map.
         */
        val body = JSONObject().put("meta", meta).put("data", Base64.getEncoder().encodeToString(gz.readBytes()))
        val request = Request.Builder()
            .url(JalmeTraApi.BASE_URL + "/api/codemaps")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .apply { AccountApi.currentAccessTokenOrNull()?.let { header("Authorization", "Bearer $it") } }
            .build()
        JalmeTraApi.httpClient.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // A success whose body isn't JSON or lacks "key" throws JSONException, which the catch
            // below turns into a NetworkError.
            if (response.isSuccessful) ApiResult.Success(Uploaded(JSONObject(text).getString("key")))
            else ApiResult.HttpError(response.code, text.take(200))
        }
    } catch (e: IOException) {
        ApiResult.NetworkError(e)
    } catch (e: JSONException) {
        ApiResult.NetworkError(e)
    }
}
