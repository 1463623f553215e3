package app.jalmetra.service.ea

import android.content.Context
import app.jalmetra.PrefManager
import app.jalmetra.utils.Net
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** One EA game launch: its content id, the other ids its product reports, and the app's context. */
class EaLaunchSession(val context: Context, val contentId: String, val contentIds: List<String> = listOf(contentId))

/** A request EA's services refused, with their HTTP code and error. */
class EaServiceException(val code: Int, val error: String) : IOException("EA refused the request (HTTP $code, $error)")

/** Sends [request] to one of EA's servers: its JSON answer, or an [EaServiceException] when refused. */
internal suspend fun eaJson(request: Request): JSONObject = withContext(Dispatchers.IO) {
    Net.http.newCall(request).execute().use { response ->
        val body = response.body!!.string().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        if (!response.isSuccessful) throw EaServiceException(response.code, body.optString("error"))
        body
    }
}

/** Calls EA's services ([PrefManager.eaServicesBaseUrl]) for the signed-in account. */
internal suspend fun eaServiceCall(context: Context, path: String, query: Map<String, String?> = emptyMap(), post: Boolean = false): JSONObject {
    val token = EaAuthManager.accessToken(context) ?: throw EaServiceException(401, "signed_out")
    val url = "${PrefManager.eaServicesBaseUrl.trimEnd('/')}/$path".toHttpUrl().newBuilder()
        .apply { query.forEach { (name, value) -> value?.let { addQueryParameter(name, it) } } }.build()
    return eaJson(Request.Builder().url(url).header("Authorization", "Bearer $token").apply { if (post) post(ByteArray(0).toRequestBody()) }.build())
}

/** A game's licence: EA's licence server grants it for content the account owns, on this machine. */
object EaLicenseManager {
    class License(val gameToken: String?)

    suspend fun request(context: Context, contentId: String, machineHash: String, requestTicket: String? = null, ticketEngine: String? = null): License =
        License(
            eaServiceCall(
                context,
                "licenses",
                mapOf("contentId" to contentId, "machineHash" to machineHash, "requestTicket" to requestTicket, "ticketEngine" to ticketEngine),
            ).optString("gameToken").ifEmpty { null },
        )

    /** Has EA read the account's storefront (Steam) purchases again, so a linked purchase counts. */
    suspend fun refreshExternalEntitlements(context: Context, userId: String) {
        eaServiceCall(context, "users/$userId/external-entitlements/refresh", post = true)
    }

    fun isNotEntitled(error: Throwable): Boolean = error is EaServiceException && error.error == "not_entitled"
}

/** The account's entitlements, as a game asks for them. */
object EaEntitlements {
    data class Entitlement(val tag: String, val group: String, val itemId: String, val parentId: String?)

    /** Those in [groups] and with [items] (either empty matches all); children of another only with [includeChildren]. */
    suspend fun query(context: Context, groups: List<String>, items: List<String>, includeChildren: Boolean): List<Entitlement> {
        val all = eaServiceCall(context, "entitlements").optJSONArray("entitlements") ?: JSONArray()
        return (0 until all.length()).map { all.getJSONObject(it) }
            .map { Entitlement(it.optString("tag"), it.optString("group"), it.optString("itemId"), it.optString("parentId").ifEmpty { null }) }
            .filter { (groups.isEmpty() || it.group in groups) && (items.isEmpty() || it.itemId in items) && (includeChildren || it.parentId == null) }
    }
}
