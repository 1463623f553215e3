package app.jalmetra.service.ubisoft

import com.google.protobuf.CodedInputStream
import com.google.protobuf.CodedOutputStream
import com.google.protobuf.WireFormat
import java.io.ByteArrayOutputStream

/**
 * Ubisoft Connect Demux wire format.
 *
 * Demux carries several protobuf sub-services over one authenticated
 * websocket, multiplexed by connection id. Cloud Save and the ownership
 * service are reached through it by opening a connection to the service by
 * name and sending length-prefixed service messages on that connection.
 */
object UbisoftDemuxProto {
    // --- Frame layer --------------------------------------------------------

    /** Prefixes [message] with its 4-byte big-endian length. */
    fun frame(message: ByteArray): ByteArray {
        // Example: a 300-byte message gets the prefix 00 00 01 2C.
        val len = message.size
        val out = ByteArray(4 + len)
        out[0] = (len ushr 24).toByte()
        out[1] = (len ushr 16).toByte()
        out[2] = (len ushr 8).toByte()
        out[3] = len.toByte()
        message.copyInto(out, 4)
        return out
    }

    /**
     * Reads only the first four bytes as an unsigned big-endian length; a shorter array throws
     * instead of returning a value.
     */
    fun frameLength(header: ByteArray): Long =
        ((header[0].toLong() and 0xFF) shl 24) or
            ((header[1].toLong() and 0xFF) shl 16) or
            ((header[2].toLong() and 0xFF) shl 8) or
            (header[3].toLong() and 0xFF)

    /** The payload of a length-prefixed frame, or null when the length doesn't match. */
    fun unframe(framed: ByteArray): ByteArray? {
        if (framed.size < 4) return null
        // The length is compared as a Long so a header such as FF FF FF FF reads as 4294967295
        // instead of -1 and never matches.
        if (frameLength(framed) != (framed.size - 4).toLong()) return null
        return framed.copyOfRange(4, framed.size)
    }

    // --- Client builders ----------------------------------------------------

    /** `client_version{2{4{1}}}` field path. */
    fun clientVersion(version: Long): ByteArray =
        Writer().message(2, Writer().message(4, Writer().uint(1, version))).toByteArray()

    /** Authentication request: `1{1:id, 2{1{3:ticket}, 2:clientId, 4:false}}`. */
    fun authenticate(requestId: Long, ticket: String, clientId: String): ByteArray {
        val auth = Writer()
            .message(1, Writer().string(3, ticket))
            .string(2, clientId)
            .flag(4, value = false)
        return Writer().message(1, Writer().uint(1, requestId).message(2, auth)).toByteArray()
    }

    /** `open_connection{service}`. */
    fun openConnection(requestId: Long, service: String): ByteArray =
        Writer().message(1, Writer().uint(1, requestId).message(3, Writer().string(2, service))).toByteArray()

    /** A service message on an open connection: `2{1{1:connection, 2:frame(serviceMessage)}}`. */
    fun data(connectionId: Long, serviceMessage: ByteArray): ByteArray =
        Writer().message(2, Writer().message(1, Writer().uint(1, connectionId).bytes(2, frame(serviceMessage)))).toByteArray()

    // --- Server parsing -----------------------------------------------------

    /** A parsed server frame, keeping the raw [response]. */
    class Down(
        val response: Message?,
        val requestId: Long,
        val dataConnection: Long?,
        val data: ByteArray?,
        val closedConnection: Long?,
        val outdated: Boolean,
    )

    fun parseDown(message: ByteArray): Down {
        val m = Message.parse(message)
        val response = m.message(1)
        val push = m.message(2)
        val data = push?.message(1)
        return Down(
            response = response,
            requestId = response?.uint(1) ?: 0,
            dataConnection = data?.uint(1),
            data = data?.bytes(2)?.let { unframe(it) },
            closedConnection = push?.message(2)?.uint(1),
            outdated = push?.has(5) == true,
        )
    }

    /** Auth result read from a response's field 2. */
    class AuthResult(val present: Boolean, val success: Boolean, val expired: Boolean, val banned: Boolean)

    fun authenticateResult(response: Message): AuthResult {
        /**
         * A response without field 2 is not an auth result; present stays false.
         */
        val result = response.message(2) ?: return AuthResult(present = false, false, false, false)
        return AuthResult(
            present = true,
            success = result.uint(1) != 0L,
            expired = result.uint(2) != 0L,
            banned = result.uint(3) != 0L,
        )
    }

    /**
     * The connection id from an open-connection result, or null when the
     * service refused the connection.
     */
    fun openConnectionResult(response: Message): Long? {
        val result = response.message(3) ?: return null
        // Field 2 is the success flag; the connection id in field 1 is returned only when it is
        // non-zero.
        return if (result.uint(2) != 0L) result.uint(1) else null
    }

    // --- Inner (CloudSave) message builders ---------------------------------

    private fun ownershipRequest(request: Writer, ticket: String, sessionId: String): ByteArray {
        // Field 30 carries the ticket; field 31 the session id, when there is one.
        request.string(30, ticket)
        // An empty session id is left out instead of being sent as an empty string.
        if (sessionId.isNotEmpty()) {
            request.string(31, sessionId)
        }
        return Writer().message(1, request).toByteArray()
    }

    /** `{1:id, 2{2:true, 3:7}}` ownership initialization request. */
    fun ownershipInitialize(
        requestId: Long,
        ticket: String,
        sessionId: String,
    ): ByteArray = ownershipRequest(Writer().uint(1, requestId).message(2, Writer().flag(2, true).uint(3, 7)), ticket, sessionId)

    /** `{1:id, 28{1:productId}}` — requests one product's ownership token. */
    fun ownershipToken(
        requestId: Long,
        productId: Long,
        ticket: String,
        sessionId: String,
    ): ByteArray = ownershipRequest(Writer().uint(1, requestId).message(28, Writer().uint(1, productId)), ticket, sessionId)

    /**
     * The response from one inner service message, or null when it isn't a
     * response to [requestId].
     */
    fun serviceResponse(
        down: ByteArray,
        requestId: Long,
    ): Message? {
        val response = Message.parse(down).message(1) ?: return null
        // Responses to other request ids on the same connection are ignored.
        return if (response.uint(1) == requestId) response else null
    }

    /**
     * The account's owned products. Walks response field `2` -> `1` success
     * flag -> `2` list -> repeated `1` game. Each game's product id is field 1;
     * its game id is field 19 when non-zero, otherwise the product id; its
     * Steam app id is parsed from the configuration string in field 17.
     * Null = the service reported failure; empty = no games listed.
     */
    fun ownedProducts(response: Message): List<UbisoftOwnedProduct>? {
        val db = response.message(2) ?: return null
        // A zero or missing success flag is reported as failure.
        if (db.uint(1) == 0L) return null
        // Success with no list field means no games, not failure.
        val dbList = db.message(2) ?: return emptyList()
        return dbList.allMessages(1).map { g ->
            UbisoftOwnedProduct(
                productId = g.uint(1),
                uplayId = g.uint(19).takeIf { it != 0L } ?: g.uint(1),
                steamAppId = steamAppId(g.string(17)),
            )
        }
    }

    /** Matches a `steam_app_id: <digits>` entry in a product configuration. */
    private val STEAM_APP_ID = Regex("""steam_app_id:\s*["']?(\d+)""")

    /**
     * Example: `steam_app_id: "480"` gives 480; a zero, or digits too large for an Int, give null.
     */
    fun steamAppId(configuration: String?): Int? = configuration?.let { STEAM_APP_ID.find(it)?.groupValues?.get(1) }?.toIntOrNull()?.takeIf { it > 0 }

    /** The ownership token from response field 27; null when not succeeded or empty. */
    fun ownershipTokenResult(response: Message): String? {
        val tokenResponse = response.message(27) ?: return null
        // A zero or missing success flag means no token, even if field 2 is set.
        if (tokenResponse.uint(1) == 0L) return null
        return tokenResponse.string(2)?.takeIf { it.isNotEmpty() }
    }

    /**
     * A signed-URL request: `1{1:id, 2{1:token, 2:uplayId, 3:method, 4{1:name, 2{1,2}}}}`.
     *
     * Each item may carry its write length and its base64 MD5.
     */
    fun cloudsaveUrlRequest(
        requestId: Long,
        ownershipToken: String?,
        uplayId: Long,
        method: Int,
        items: List<Item>,
    ): ByteArray {
        val request = Writer()
        // The token field is left out entirely when no token is given.
        if (ownershipToken != null) request.string(1, ownershipToken)
        request.uint(2, uplayId).uint(3, method.toLong())
        for (item in items) {
            val entry = Writer().string(1, item.name)
            // The argument message is written only when at least one of write length or MD5 is
            // set.
            if (item.writeLength != null || item.md5Base64 != null) {
                val args = Writer()
                item.writeLength?.let { args.uint(1, it) }
                item.md5Base64?.let { args.string(2, it) }
                entry.message(2, args)
            }
            request.message(4, entry)
        }
        return Writer().message(1, Writer().uint(1, requestId).message(2, request)).toByteArray()
    }

    /**
     * The signed URL list: response field `2` -> `1 status` + repeated
     * `2 request{1 headers, 2 url}`. Headers are raw `"name: value"` lines.
     */
    class SignedRequest(val headers: List<Pair<String, String>>, val url: String)

    class UrlResult(val status: Long, val requests: List<SignedRequest>)

    fun headerBlock(text: String): List<Pair<String, String>> =
        text.split('\n').mapNotNull { line ->
            val name = line.substringBefore(':', "").trim()
            /**
             * Lines without a colon give an empty name and are dropped; the value is everything
             * after the first colon, so "Host: a:b" becomes ("Host", "a:b").
             */
            if (name.isEmpty()) null else name to line.substringAfter(':').trim()
        }

    fun cloudsaveUrlResult(response: Message): UrlResult? {
        val result = response.message(2) ?: return null
        val requests = result.allMessages(2).map { entry ->
            SignedRequest(
                headers = entry.allBytes(1).flatMap { headerBlock(it.toString(Charsets.UTF_8)) },
                url = entry.string(2).orEmpty(),
            )
        }
        // A missing status reads as 0, which differs from URL_STATUS_OK.
        return UrlResult(result.uint(1), requests)
    }

    /** Status value of a successful URL result. */
    const val URL_STATUS_OK = 1L

    /** Signed-URL request method: PUT uploads, GET downloads. */
    const val METHOD_PUT = 1
    const val METHOD_GET = 2

    /** One signed-URL item, with optional write length and base64 MD5. */
    class Item(val name: String, val writeLength: Long? = null, val md5Base64: String? = null)

    // --- Minimal protobuf reader --------------------------------------------

    /** A decoded field; wire type 0 (varint) or 2 (length-delimited). */
    class Field(val number: Int, val wireType: Int, val varint: Long, val data: ByteArray?)

    /**
     * Fields stay in wire order with duplicates kept, which lets allBytes and allMessages return
     * repeated fields.
     */
    class Message(val fields: List<Field>) {
        fun has(number: Int): Boolean = fields.any { it.number == number }

        /**
         * Absent fields read as 0, so a missing varint and an explicit zero look the same; the
         * success and flag checks rely on this by testing `!= 0L`.
         */
        fun uint(number: Int): Long = fields.firstOrNull { it.number == number && it.wireType == 0 }?.varint ?: 0

        /**
         * Only the first length-delimited occurrence counts; later repeats are ignored here, and
         * varint fields with this number are skipped.
         */
        fun bytes(number: Int): ByteArray? = fields.firstOrNull { it.number == number && it.data != null }?.data

        fun string(number: Int): String? = bytes(number)?.toString(Charsets.UTF_8)

        /**
         * Any length-delimited field is parsed as a message, so a string or malformed payload can
         * throw from CodedInputStream rather than returning null.
         */
        fun message(number: Int): Message? = bytes(number)?.let { parse(it) }

        fun allBytes(number: Int): List<ByteArray> = fields.filter { it.number == number }.mapNotNull { it.data }

        fun allMessages(number: Int): List<Message> = allBytes(number).map { parse(it) }

        companion object {
            fun parse(data: ByteArray): Message {
                val input = CodedInputStream.newInstance(data)
                val fields = ArrayList<Field>()
                while (true) {
                    val tag = input.readTag()
                    // readTag returns 0 at the end of input, which ends the loop.
                    if (tag == 0) break
                    val number = WireFormat.getTagFieldNumber(tag)
                    // Fixed32, fixed64 and group fields are skipped and never stored, so has()
                    // does not see them.
                    when (WireFormat.getTagWireType(tag)) {
                        WireFormat.WIRETYPE_VARINT -> fields.add(Field(number, 0, input.readUInt64(), null))
                        WireFormat.WIRETYPE_LENGTH_DELIMITED ->
                            fields.add(Field(number, 2, 0, input.readByteArray()))
                        else -> input.skipField(tag)
                    }
                }
                return Message(fields)
            }
        }
    }

    // --- Minimal protobuf writer ----------------------------------------------

    /** Protobuf field writer; every field is written, zero values included. */
    class Writer {
        private val bytes = ByteArrayOutputStream()
        private val out = CodedOutputStream.newInstance(bytes)

        fun uint(
            field: Int,
            value: Long,
        ): Writer {
            out.writeUInt64(field, value)
            return this
        }

        fun flag(
            field: Int,
            value: Boolean,
        ): Writer = uint(field, if (value) 1 else 0)

        fun string(
            field: Int,
            value: String,
        ): Writer {
            out.writeString(field, value)
            return this
        }

        fun bytes(
            field: Int,
            value: ByteArray,
        ): Writer {
            out.writeByteArray(field, value)
            return this
        }

        fun message(
            field: Int,
            value: Writer,
        ): Writer = bytes(field, value.toByteArray())

        fun toByteArray(): ByteArray {
            // CodedOutputStream buffers internally; without this flush the returned bytes would be
            // empty or cut short.
            out.flush()
            return bytes.toByteArray()
        }
    }
}
