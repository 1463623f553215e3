// Stand-in for the app backend's support desk: it keeps the debug reports the accounts send, each
// as a conversation with its messages, attachments and outcome, and the reports posted to Discord
// through a relay link. Support staff are people, not this server: it writes no reply by itself;
// a test posts theirs with [SupportDesk.staffReply], as the staff's side would.
package standin

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class SupportDesk(private val baseUrl: () -> String) {
    class Conversation(val id: String, val accountId: String, val appId: String, val title: String, val header: JSONObject, val log: String) {
        var solved: Boolean? = null
        val messages: MutableList<JSONObject> = java.util.Collections.synchronizedList(ArrayList())
    }

    val conversations = ConcurrentHashMap<String, Conversation>()

    /** Attachments by id, and the reports posted to Discord threads (by thread id). */
    val attachments = ConcurrentHashMap<String, ByteArray>()
    val threads = ConcurrentHashMap<String, JSONObject>()

    private val ids = AtomicLong(1)

    /** The game's files sent for files requests, by `conversation/request/item`. */
    val receivedFiles = ConcurrentHashMap<String, ByteArray>()

    /**
     * Support's reply to [conversationId]: [text], files to download, settings a fix request
     * suggests, a files request (its `id` and `items`, each with `root`, `path`, `list`, `max_bytes`)
     * and a content package to install (`id`, `url`, `type`, and the setting `key` it is set to as `value`).
     */
    fun staffReply(
        conversationId: String,
        text: String,
        files: Map<String, ByteArray> = emptyMap(),
        suggestion: JSONArray? = null,
        filesRequest: JSONObject? = null,
        component: JSONObject? = null,
    ) {
        val conversation = conversations.getValue(conversationId)
        val attached = JSONArray()
        files.forEach { (name, bytes) ->
            val id = ids.getAndIncrement().toString()
            attachments[id] = bytes
            attached.put(JSONObject().put("name", name).put("url", "${baseUrl()}/api/support/attachments/$id").put("size", bytes.size))
        }
        conversation.messages += message("support", text).put("attachments", attached).apply {
            if (suggestion != null) put("suggestion", suggestion)
            if (filesRequest != null) put("files_request", filesRequest)
            if (component != null) put("component", component)
        }
    }

    /**
     * Answers the support endpoints; [accountId] is the caller's, and [claimReport] says whether
     * that account may send a report now (spending its trial when it has no plan).
     */
    fun handle(ex: HttpExchange, path: String, bytes: ByteArray, accountId: String?, claimReport: (String) -> Boolean, relayTokens: Set<String>): Boolean {
        val body = if (path.contains("/files/")) JSONObject() else bytes.toString(Charsets.UTF_8).let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        if (path == "/api/support/discord/relay" && ex.requestMethod == "POST") {
            if (ex.requestHeaders.getFirst("X-Relay-Token") !in relayTokens) return true.also { ex.reply(401, JSONObject().put("error", "bad_token")) }
            val id = ids.getAndIncrement().toString()
            threads[id] = body
            ex.reply(200, JSONObject().put("thread_url", "${baseUrl()}/discord/threads/$id"))
            return true
        }
        if (!path.startsWith("/api/support/") || path == "/api/support/status" || path.startsWith("/api/support/discord/")) return false
        if (accountId == null) return true.also { ex.reply(401, JSONObject().put("error", "signed_out")) }
        val parts = path.removePrefix("/api/support/").split('/')
        when {
            parts == listOf("reports") && ex.requestMethod == "POST" -> {
                if (!claimReport(accountId)) return true.also { ex.reply(403, JSONObject().put("error", "trial_used")) }
                val header = body.optJSONObject("header") ?: JSONObject()
                val conversation = Conversation(
                    "c" + ids.getAndIncrement(), accountId, header.optString("appId"),
                    header.optString("name").ifEmpty { header.optString("appId") }, header, body.optString("log"),
                )
                conversation.messages += message("user", body.optString("text"))
                conversations[conversation.id] = conversation
                ex.reply(200, JSONObject().put("conversation_id", conversation.id))
            }
            parts == listOf("conversations") && ex.requestMethod == "GET" -> ex.reply(
                200,
                JSONObject().put(
                    "conversations",
                    JSONArray(conversations.values.filter { it.accountId == accountId }.sortedByDescending { it.id.drop(1).toLong() }.map { json(it, null) }),
                ),
            )
            parts.size == 2 && parts[0] == "attachments" && ex.requestMethod == "GET" ->
                attachments[parts[1]]?.let { ex.replyBytes(200, it) } ?: ex.reply(404, JSONObject())
            parts.size >= 2 && parts[0] == "conversations" -> {
                val conversation = conversations[parts[1]]?.takeIf { it.accountId == accountId }
                    ?: return true.also { ex.reply(404, JSONObject().put("error", "not_found")) }
                when {
                    parts.size == 2 && ex.requestMethod == "GET" ->
                        ex.reply(200, json(conversation, ex.requestURI.query?.substringAfter("after=")?.toLongOrNull()))
                    parts.getOrNull(2) == "messages" && ex.requestMethod == "POST" -> {
                        val text = body.optString("text").ifBlank { return true.also { ex.reply(400, JSONObject().put("error", "empty")) } }
                        val posted = message("user", text)
                        conversation.messages += posted
                        ex.reply(200, posted)
                    }
                    parts.getOrNull(2) == "outcome" && ex.requestMethod == "POST" -> {
                        // The outcome is given once.
                        if (conversation.solved != null) return true.also { ex.reply(409, JSONObject().put("error", "outcome_set")) }
                        conversation.solved = body.getBoolean("solved")
                        ex.reply(200, json(conversation, null))
                    }
                    parts.getOrNull(2) == "files" && parts.size == 5 && ex.requestMethod == "POST" -> {
                        receivedFiles[listOf(conversation.id, parts[3], parts[4]).joinToString("/")] = bytes
                        ex.reply(200, JSONObject())
                    }
                    // An automatic fix needs a plan, which no account here has.
                    parts.getOrNull(2) == "fix" && ex.requestMethod == "POST" -> ex.reply(402, JSONObject().put("error", "upgrade_required"))
                    else -> ex.reply(404, JSONObject())
                }
            }
            else -> ex.reply(404, JSONObject())
        }
        return true
    }

    private fun message(author: String, text: String) =
        JSONObject().put("id", ids.getAndIncrement()).put("author", author).put("text", text).put("attachments", JSONArray())

    private fun json(c: Conversation, after: Long?): JSONObject = JSONObject()
        .put("id", c.id)
        .put("title", c.title)
        .put("app_id", c.appId)
        .put("solved", c.solved ?: JSONObject.NULL)
        .put("messages", JSONArray(synchronized(c.messages) { c.messages.filter { after == null || it.getLong("id") > after } }))
}
