package app.jalmetra.mods

import kotlinx.coroutines.CoroutineScope
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray

internal class DownloadLinksRequest(
    private val gameDomain: String,
    private val modId: Long,
    private val fileId: Long,
    private val client: NexusApiClient,
    private val downloadAuthorization: NexusDownloadAuthorization?,
    private val isPremiumAccount: Boolean?,
) : suspend (CoroutineScope) -> List<NexusDownloadLink> {
    override suspend fun invoke(scope: CoroutineScope): List<NexusDownloadLink> {
        val path = "/games/$gameDomain/mods/$modId/files/$fileId/download_link.json"
        val authorizedUrl = client.baseUrl.trimEnd('/').plus(path).toHttpUrlOrNull()
            ?.newBuilder()
            ?.apply {
                downloadAuthorization?.let {
                    addQueryParameter("key", it.key)
                    addQueryParameter("expires", it.expires.toString())
                }
            }
            ?.build()
            ?: throw NexusApiException("Invalid Nexus download-link URL")
        return try {
            val body = client.execute(client.authenticatedRequest(authorizedUrl.toString()).build(), path)
            val array = JSONArray(body)
            // Entries without an object or a usable URI are skipped.
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val uri = item.optString("URI").ifBlank { item.optString("uri") }
                    if (uri.isBlank()) continue
                    add(
                        NexusDownloadLink(
                            name = item.optString("name", "download"),
                            uri = uri,
                        )
                    )
                }
            }
        } catch (exception: NexusApiException) {
            throw client.asDownloadLinkError(
                exception = exception,
                downloadAuthorizationPresent = downloadAuthorization != null,
                isPremiumAccount = isPremiumAccount,
            )
        }
    }
}
