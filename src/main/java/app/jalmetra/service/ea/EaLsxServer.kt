/*
 * Serves LSX requests from a game over loopback TCP. Each accepted connection gets its own daemon
 * thread, which reads NUL-terminated messages and parses each into a `Msg`. It answers through
 * `answer`, blocking on that method's suspending lookups, and writes back a NUL-terminated
 * `Response` carrying the request's id. A failed lookup becomes an `ErrorSuccess` element, while a
 * message that cannot be parsed gets no reply. The game is given `port` after construction, and
 * `close` stops new connections.
 */
package app.jalmetra.service.ea

import android.content.Context
import android.provider.Settings
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.w3c.dom.Element
import timber.log.Timber

/**
 * The local LSX server an EA game connects to while it runs (on this machine's loopback, [port]):
 * each request, `<LSX><Request id="…"><Name attr="…"/></Request></LSX>` ended by a NUL byte, is
 * answered in a `<Response id="…">` by the lookup for its name, with the signed-in account's
 * tokens, profile, entitlements and the game's licence; a refusal answers `<ErrorSuccess/>`.
 */
class EaLsxServer(
    private val session: EaLaunchSession,
    private val clientId: String,
    port: Int = 0,
) : Closeable {
    /** One request: its id, its element's name and attributes. */
    data class Msg(val id: String, val name: String, val attrs: Map<String, String>)

    /**
     * Binds only to the loopback address with a backlog of 8; port 0 lets the system choose a free
     * port, which `port` then reports.
     */
    private val socket = ServerSocket(port, 8, InetAddress.getLoopbackAddress())
    val port: Int get() = socket.localPort
    private val context: Context get() = session.context

    /**
     * The accept loop starts in the constructor. Once `close` shuts the socket, `accept` throws,
     * `runCatching` turns that into null, and the loop ends.
     */
    init {
        thread(name = "EaLsxServer", isDaemon = true) {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                // A thread per client keeps one connection's slow lookup from holding up another
                // connection.
                thread(name = "EaLsxClient", isDaemon = true) { serve(client) }
            }
        }
    }

    /** This device's id, hashed as the licence is bound to it; empty where the device has none. */
    fun getMachineHash(session: EaLaunchSession): String =
        Settings.Secure.getString(session.context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty().takeIf { it.isNotEmpty() }
            ?.let { id -> MessageDigest.getInstance("SHA-1").digest(id.toByteArray()).joinToString("") { "%02x".format(it) } }
            .orEmpty()

    /**
     * `use` closes the connection once the read loop stops at end of stream.
     */
    private fun serve(client: Socket) = client.use {
        val input = it.getInputStream()
        val output = it.getOutputStream()
        while (true) {
            val request = readMessage(input) ?: break
            // A malformed message is skipped without a reply, since its id cannot be read to
            // address one.
            val msg = runCatching { parse(request) }.getOrNull() ?: continue
            // `runBlocking` bridges the suspending lookups onto this plain thread; any exception
            // they throw is turned into an error element below.
            val body = runCatching { runBlocking { answer(msg) } }.getOrElse { error ->
                Timber.w(error, "LSX %s refused", msg.name)
                // A not-entitled refusal from EA's services is reported by name; every other
                // failure gets the code "-1".
                val code = if (EaLicenseManager.isNotEntitled(error)) "not_entitled" else "-1"
                """<ErrorSuccess Code="$code" Description="${escape(error.message.orEmpty())}"/>"""
            }
            // The reply is framed like the request: one zero byte is appended to the UTF-8 bytes.
            output.write("""<LSX><Response id="${escape(msg.id)}" sender="EALS">$body</Response></LSX>""".toByteArray() + 0)
            output.flush()
        }
    }

    /**
     * Chooses the lookup by element name. A `ClientId` or `ContentId` attribute overrides the
     * server's defaults, and an unknown name throws, which `serve` answers as an error.
     */
    private suspend fun answer(m: Msg): String = when (m.name) {
        "GetAuthCode" -> value("AuthCode", AuthCodeLookup(context, m.attrs["ClientId"] ?: clientId, m).run())
        "GetAccessToken" -> value("AccessToken", AccessTokenLookup(context).run())
        "GetOpaqueToken" -> value("OpaqueToken", OpaqueLaunchTokenLookup(context).run())
        "GetGameToken" -> value("GameToken", GameTokenLookup(context, m.attrs["ContentId"] ?: session.contentId, this, session, m).run())
        "GetProfile" -> SessionCredentialsLookup(session).run()?.let {
            """<GetProfileResponse UserId="${escape(it.userId)}" DisplayName="${escape(it.displayName)}"/>"""
        } ?: error("Not signed in to EA")
        "QueryEntitlements" -> EntitlementsLookup(
            context,
            m.attrs["Group"].orEmpty().split(',').filter { it.isNotBlank() },
            m.attrs["ItemId"].orEmpty().split(',').filter { it.isNotBlank() },
            m.attrs["IncludeChildGroups"].toBoolean(),
        ).run().joinToString("", "<QueryEntitlementsResponse>", "</QueryEntitlementsResponse>") {
            """<Entitlement EntitlementTag="${escape(it.tag)}" Group="${escape(it.group)}" ItemId="${escape(it.itemId)}"/>"""
        }
        else -> error("Unknown LSX request ${m.name}")
    }

    /**
     * A null lookup result throws here, so the game receives an `ErrorSuccess` instead of an empty
     * value.
     */
    private fun value(name: String, value: String?) = """<$name value="${escape(value ?: error("No $name for this account"))}"/>"""

    /**
     * Closing the listening socket ends the accept loop; connections already accepted stay open
     * until their own loops end.
     */
    override fun close() = socket.close()

    private companion object {
        // Reads one byte at a time up to the NUL terminator. If the stream ends first, it returns
        // null and drops any partial message.
        fun readMessage(input: InputStream): String? {
            val bytes = ByteArrayOutputStream()
            while (true) {
                val b = input.read()
                if (b < 0) return null
                if (b == 0) return bytes.toString(Charsets.UTF_8.name())
                bytes.write(b)
            }
        }

        // Uses the first `Request` element and that element's first element child; if either is
        // missing, the call throws and `serve` skips the message.
        fun parse(xml: String): Msg {
            val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.byteInputStream()).documentElement
            val request = root.getElementsByTagName("Request").item(0) as Element
            val element = (0 until request.childNodes.length).map { request.childNodes.item(it) }.first { it is Element } as Element
            // For example, `<GetGameToken ContentId="x"/>` yields the map ContentId → x.
            val attrs = (0 until element.attributes.length).associate { element.attributes.item(it).let { a -> a.nodeName to a.nodeValue } }
            return Msg(request.getAttribute("id"), element.tagName, attrs)
        }

        // Ampersands are replaced first so the entities added afterwards are not escaped again:
        // `a<b&c` becomes `a&lt;b&amp;c`.
        fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    }
}
