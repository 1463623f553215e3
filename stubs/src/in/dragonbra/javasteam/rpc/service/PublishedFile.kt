// Stand-in for JavaSteam's PublishedFile service client (the served JavaSteam 1.2.0 has none), which
// calls Steam's published-file service over the Steam session: here the session is the Steam
// stand-in at [baseUrl], asked over HTTP. Only GetUserFiles, which the app calls.
package `in`.dragonbra.javasteam.rpc.service

import `in`.dragonbra.javasteam.enums.EResult
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesPublishedfileSteamclient.CPublishedFile_GetUserFiles_Request
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesPublishedfileSteamclient.CPublishedFile_GetUserFiles_Response
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesPublishedfileSteamclient.PublishedFileDetails
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CompletableFuture
import org.json.JSONObject

class PublishedFile(private val baseUrl: String) {
    /** A service method's answer: its result, and the body Steam sent. */
    class Response(val result: EResult, val body: CPublishedFile_GetUserFiles_Response.Builder)

    /** A call on its way. */
    class Call(private val future: CompletableFuture<Response>) {
        fun toFuture(): CompletableFuture<Response> = future
    }

    /** The published files [request] asks for (the account's subscriptions in an app, a page of them). */
    fun getUserFiles(request: CPublishedFile_GetUserFiles_Request): Call = Call(CompletableFuture.supplyAsync {
        val connection = URL("${baseUrl.trimEnd('/')}/publishedfile/getuserfiles").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            val body = JSONObject().put("steamid", request.steamid).put("appid", request.appid).put("page", request.page)
                .put("numperpage", request.numperpage).put("type", request.type).put("filetype", request.filetype)
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            if (connection.responseCode != 200) return@supplyAsync Response(EResult.Fail, CPublishedFile_GetUserFiles_Response.Builder(0, emptyList()))
            val answer = JSONObject(connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
            val files = answer.getJSONArray("publishedfiledetails")
            val details = (0 until files.length()).map(files::getJSONObject).map { f ->
                val tags = f.optJSONArray("tags")
                PublishedFileDetails(
                    f.getLong("publishedfileid"), f.optInt("consumer_appid"), f.optString("title"), f.optLong("file_size"),
                    f.optLong("hcontent_file"), f.optInt("time_updated"), f.optString("file_url"), f.optString("filename"),
                    f.optString("preview_url"), f.optString("file_description"),
                    tags?.let { t -> (0 until t.length()).map { PublishedFileDetails.Tag(t.getString(it)) } }, f.optInt("file_type"),
                )
            }
            Response(EResult.from(answer.getInt("result")), CPublishedFile_GetUserFiles_Response.Builder(answer.getInt("total"), details))
        } finally {
            connection.disconnect()
        }
    })
}
