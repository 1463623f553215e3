// Stand-in for JavaSteam's generated protobuf classes of Steam's PublishedFile service, which the
// served JavaSteam 1.2.0 lacks: the GetUserFiles request and response, with only the fields the app
// sets and reads.
@file:Suppress("ClassName")

package `in`.dragonbra.javasteam.protobufs.steamclient

object SteammessagesPublishedfileSteamclient {
    class CPublishedFile_GetUserFiles_Request(val steamid: Long, val appid: Int, val page: Int, val numperpage: Int, val type: String, val filetype: Int) {
        class Builder {
            var steamid = 0L
            var appid = 0
            var page = 1
            var numperpage = 0
            var type = ""
            var filetype = 0

            fun build() = CPublishedFile_GetUserFiles_Request(steamid, appid, page, numperpage, type, filetype)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    /** A published file: a Workshop item, its file (a URL, or a manifest of the app's content) and preview. */
    class PublishedFileDetails(
        val publishedfileid: Long,
        val consumerAppid: Int,
        val title: String,
        val fileSize: Long,
        val hcontentFile: Long,
        val timeUpdated: Int,
        val fileUrl: String?,
        val filename: String?,
        val previewUrl: String?,
        val fileDescription: String?,
        val tagsList: List<Tag>?,
        val fileType: Int,
    ) {
        class Tag(val tag: String?)
    }

    class CPublishedFile_GetUserFiles_Response(val total: Int, val publishedfiledetailsList: List<PublishedFileDetails>) {
        val publishedfiledetailsCount: Int get() = publishedfiledetailsList.size

        class Builder(private val total: Int, private val details: List<PublishedFileDetails>) {
            fun build() = CPublishedFile_GetUserFiles_Response(total, details)
        }
    }
}
