/*
 * Requests one page of the user's subscribed workshop items for an app through the GetUserFiles
 * RPC, waiting up to 30 seconds, and turns each returned detail record into a WorkshopItem. The
 * result pairs that page's items with the server's total count, so a caller can page by number. A
 * timeout, a non-OK result or a thrown exception each yields null.
 */
package app.jalmetra.workshop

import `in`.dragonbra.javasteam.enums.EResult
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesPublishedfileSteamclient
import `in`.dragonbra.javasteam.rpc.service.PublishedFile
import `in`.dragonbra.javasteam.types.SteamID
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber
import java.util.concurrent.CancellationException

/**
 * Fetches one page of the user's subscribed workshop items via the
 * PublishedFile.GetUserFiles RPC. Returns null on timeout, error result or failure.
 */
internal suspend fun fetchSubscribedFilesViaRpc(
    appId: Int,
    page: Int,
    steamId: SteamID,
    publishedFile: PublishedFile,
): WorkshopManager.SubscribedFilesPage? {
    try {
        val request = SteammessagesPublishedfileSteamclient.CPublishedFile_GetUserFiles_Request.newBuilder().apply {
            this.steamid = steamId.convertToUInt64()
            this.appid = appId
            this.page = page
            // The page size is fixed at 100, so a total of 250 needs pages of 100, 100 and 50
            // items.
            this.numperpage = 100
            this.type = "mysubscriptions"
            this.filetype = -1
        }.build()

        Timber.tag("WorkshopManager")
            .d("GetUserFiles RPC: appId=$appId page=$page numperpage=100")

        // withTimeoutOrNull turns a 30-second overrun into null, and the elvis branch returns null
        // from the whole function, not just the lambda.
        val response = withTimeoutOrNull(30_000L) {
            publishedFile.getUserFiles(request).toFuture().await()
        } ?: run {
            Timber.tag("WorkshopManager").e("GetUserFiles timed out for appId=$appId page=$page")
            return null
        }

        // A reply that arrives with any result other than OK is handled like a failure.
        if (response.result != EResult.OK) {
            Timber.tag("WorkshopManager")
                .e("GetUserFiles failed: result=${response.result} (code=${response.result.code()}) for appId=$appId page=$page")
            return null
        }

        val body = response.body.build()
        Timber.tag("WorkshopManager")
            .d("GetUserFiles response: ${body.publishedfiledetailsCount} items, total=${body.total} [appId=$appId]")
        // Fallbacks apply here. A consumer app id of 0 becomes the requested appId, and an empty
        // title becomes the file id as text. Null strings become empty, and only non-blank tags
        // are kept: tags "a", " ", "b" give "a,b".
        val items = body.publishedfiledetailsList.map { details ->
            WorkshopItem(
                publishedFileId = details.publishedfileid,
                consumerAppId = details.consumerAppid.takeIf { it != 0 } ?: appId,
                title = details.title.ifEmpty { details.publishedfileid.toString() },
                fileSizeBytes = details.fileSize,
                manifestId = details.hcontentFile,
                timeUpdated = details.timeUpdated,
                fileUrl = details.fileUrl.orEmpty(),
                fileName = details.filename.orEmpty(),
                previewUrl = details.previewUrl.orEmpty(),
                description = details.fileDescription.orEmpty(),
                tags = details.tagsList?.mapNotNull { it.tag?.takeIf { t -> t.isNotBlank() } }?.joinToString(",").orEmpty(),
            ).also {
                // Only the first 60 characters of the file URL are logged.
                Timber.tag("WorkshopManager")
                    .d("Item ${it.publishedFileId} '${it.title}': manifestId=${it.manifestId}, fileUrl=${it.fileUrl.take(60)}, size=${it.fileSizeBytes}, type=${details.fileType}, filename='${it.fileName}'")
            }
        }

        return WorkshopManager.SubscribedFilesPage(items, body.total)
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the general catch, so the calling coroutine stays
        // cancelled instead of getting null.
        throw e
    } catch (e: Exception) {
        Timber.tag("WorkshopManager").e(e, "GetUserFiles call failed for appId=$appId page=$page")
        return null
    }
}
