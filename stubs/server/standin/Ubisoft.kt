// Stand-in for what a Ubisoft title's launch fetches: the Ubisoft helper archive from the app's
// file host (`/files/ubihost-<version>.tzst`, PrefManager.fileHostBaseUrl: tar.zst of the helper
// stub, a program the container runs, here a placeholder, and its settings, which name the
// installer below) and Ubisoft's launcher installer (`/ubisoft/installer.exe`, read with Range
// requests): an NSIS installer whose Deflate blocks hold the launcher's runtime files, each a PE
// image of its machine, a DLL exporting under its own name, and the build number in version.txt.
// Once [Ubisoft.startCloud] runs, the helper's settings name Ubisoft's cloud saves too, served for
// the one account it keeps ([ticket], [profileId]) and the products it owns: the save records
// (`/ubisoft/profiles/…/entities`, `/ubisoft/entities/…`, revisions checked), the demux service
// over TLS (authentication by ticket, the ownership and cloud save services, which sign a URL
// for each slot read or written) and the storage those URLs point at, HTTPS on port 443 of
// localhost, which it reaches through [cloudProxy] (an HTTP proxy tunnelling to it), so that it
// needs no privileged port. Its certificate is [certificate], for localhost.
// Its sign-in page (`/ubisoft/login`, from the helper's settings) signs the account in at once: it
// leaves the account's login in the page's local storage ([signedInStorage]) and goes on to
// `/ubisoft/signed-in`; that login's ticket, and no other, gets the account's session at `/ubisoft/sessions`.
package standin

import app.jalmetra.service.ubisoft.UbisoftHelperArchive
import app.jalmetra.service.ubisoft.UbisoftRuntime
import app.jalmetra.service.ubisoft.UbisoftDemuxProto.Message
import app.jalmetra.service.ubisoft.UbisoftDemuxProto.Writer
import app.jalmetra.service.ubisoft.UbisoftDemuxProto.frame
import app.jalmetra.service.ubisoft.UbisoftDemuxProto.unframe
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.Deflater
import java.util.zip.InflaterInputStream
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.zstandard.ZstdCompressorOutputStream

class Ubisoft(private val baseUrl: () -> String) : AutoCloseable {
    /** The launcher build that the installer's version.txt gives. */
    @Volatile var build = 4321

    /** Whether the installer is served by range; without, a range request gets the whole file. */
    @Volatile var servesRanges = true

    /** The account's session ticket and profile. */
    val ticket = "ubi-ticket-${System.nanoTime()}"
    val profileId = "ubi-profile"

    /** The ticket its sign-in page hands over, which the session is created with. */
    private val webTicket = "ubi-web-ticket-${System.nanoTime()}"

    /** The products the account owns: uplay id to Steam app id. */
    val owned = ConcurrentHashMap<Long, Int>()

    /** Save records by name (`save_<uplay id>`), and the storage's objects by path, as uploaded (zlib). */
    private val records = ConcurrentHashMap<String, JSONObject>()
    private val objects = ConcurrentHashMap<String, ByteArray>()

    val certificate: HeldCertificate by lazy { HeldCertificate.Builder().addSubjectAlternativeName("localhost").build() }
    private val loopback = InetAddress.getLoopbackAddress()
    private val servers = ArrayList<AutoCloseable>()
    @Volatile private var demuxPort: Int? = null
    @Volatile private var proxyPort = 0

    /** Routes HTTPS to localhost's port 443 through the proxy that tunnels to the storage. */
    val cloudProxy = object : ProxySelector() {
        override fun select(uri: URI): List<Proxy> = listOf(
            if (uri.host == "localhost" && uri.scheme == "https" && uri.port in listOf(-1, 443)) Proxy(Proxy.Type.HTTP, InetSocketAddress(loopback, proxyPort))
            else Proxy.NO_PROXY,
        )

        override fun connectFailed(uri: URI, address: SocketAddress, e: java.io.IOException) = Unit
    }

    /** Starts the demux service, the storage and its proxy. */
    fun startCloud() {
        val tls = HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext()
        val storage = HttpsServer.create(InetSocketAddress(loopback, 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { ex -> store(ex) }
            start()
        }
        val demux = tls.serverSocketFactory.createServerSocket(0, 50, loopback)
        val proxy = ServerSocket(0, 50, loopback)
        servers += AutoCloseable { storage.stop(0) }
        servers += demux
        servers += proxy
        proxyPort = proxy.localPort
        accept(proxy) { client -> tunnel(client, storage.address.port) }
        accept(demux, ::serveDemux)
        demuxPort = demux.localPort
    }

    override fun close() = servers.forEach { runCatching { it.close() } }

    /** A slot's save as the cloud holds it: stamped with the MD5 of [content], which the record lists. */
    fun save(uplayId: Long, slot: Int, content: ByteArray) {
        val hash = MessageDigest.getInstance("MD5").digest(content)
        val bytes = hash + content
        objects["/saves/$profileId/$uplayId/$slot"] = Deflater().run {
            setInput(bytes); finish()
            ByteArray(bytes.size + 64).let { it.copyOf(deflate(it)) }.also { end() }
        }
        val slots = JSONArray().put(JSONObject().put("id", slot).put("filename", "$slot").put("size", bytes.size)
            .put("hash", hash.joinToString("") { "%02x".format(it) }))
        records["save_$uplayId"] = JSONObject().put("entityId", "e$uplayId").put("revision", 1).put("name", "save_$uplayId")
            .put("obj", JSONObject().put("slots", slots))
    }

    /** The content of a slot's save in the storage (its stamp left off), null when it has none. */
    fun saved(uplayId: Long, slot: Int): ByteArray? =
        objects["/saves/$profileId/$uplayId/$slot"]?.let { InflaterInputStream(it.inputStream()).readBytes() }?.let { it.copyOfRange(16, it.size) }

    /** The login its sign-in page leaves in the page's local storage. */
    private fun webLogin() = JSONObject().put("ticket", webTicket).put("sessionId", "ubi-web-session")
        .put("userId", "ubi-user").put("nameOnPlatform", "Ubi Player").put("rememberMeTicket", "ubi-remember")

    /** The page's local storage once signed in, as the page's script reads it: each value that it holds. */
    fun signedInStorage(): String = JSONArray().put(webLogin()).toString()

    fun handle(ex: HttpExchange, path: String, body: ByteArray): Boolean {
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        when (path) {
            "/ubisoft/login" -> if (query["appId"] == "standin-web" && query["genomeId"] == "standin-genome") {
                ex.replyBytes(200, "<script>localStorage.setItem('ubi.login', JSON.stringify(${webLogin()})); location.replace(${JSONObject.quote(query["nextUrl"])})</script>"
                    .toByteArray(), "text/html")
            } else ex.reply(400, JSONObject().put("error", "unknown app"))
            "/ubisoft/signed-in" -> ex.replyBytes(200, "<p>Signed in</p>".toByteArray(), "text/html")
            "/ubisoft/sessions" -> if (ex.requestMethod == "POST" && ex.requestHeaders.getFirst("Authorization") == "Ubi_v1 t=$webTicket") {
                val now = java.time.Instant.now()
                ex.reply(200, JSONObject().put("ticket", ticket).put("sessionId", "ubi-session").put("userId", "ubi-user").put("profileId", profileId)
                    .put("nameOnPlatform", "Ubi Player").put("serverTime", "$now").put("expiration", "${now.plusSeconds(3600)}"))
            } else ex.reply(401, JSONObject().put("error", "invalid ticket"))
            "/files/${UbisoftHelperArchive.ARCHIVE}" -> ex.replyBytes(200, helperArchive())
            "/ubisoft/installer.exe" -> {
                val installer = installer()
                val range = ex.requestHeaders.getFirst("Range")?.takeIf { servesRanges }?.removePrefix("bytes=")?.split('-')
                    ?: return true.also { ex.replyBytes(200, installer) }
                val start = range[0].toInt()
                val end = minOf(range[1].toInt(), installer.size - 1)
                ex.responseHeaders.add("Content-Range", "bytes $start-$end/${installer.size}")
                ex.replyBytes(206, installer.copyOfRange(start, end + 1))
            }
            else -> return records(ex, path, body.toString(Charsets.UTF_8))
        }
        return true
    }

    /** The save records: listed by name, created, or written over at the revision they were read at. */
    private fun records(ex: HttpExchange, path: String, body: String): Boolean {
        if (!path.startsWith("/ubisoft/profiles/$profileId/entities") && !path.startsWith("/ubisoft/entities/")) return false
        if (ex.requestHeaders.getFirst("Authorization") != "Ubi_v1 t=$ticket") return true.also { ex.reply(401, JSONObject()) }
        when (ex.requestMethod) {
            "GET" -> ex.reply(200, JSONObject().put("entities", JSONArray().apply {
                records[ex.requestURI.query.orEmpty().substringAfter("name=")]?.let(::put)
            }))
            "POST" -> JSONObject(body).let { record ->
                val name = record.getString("name")
                if (records.containsKey(name)) return true.also { ex.reply(409, JSONObject()) }
                records[name] = record.put("entityId", "e${name.substringAfter('_')}").put("revision", 1)
                ex.reply(200, record)
            }
            else -> JSONObject(body).let { record ->
                val name = record.getString("name")
                val current = records[name]?.takeIf { path.endsWith("/" + it.getString("entityId")) }
                    ?: return true.also { ex.reply(404, JSONObject()) }
                if (record.optInt("revision") != current.getInt("revision")) return true.also { ex.reply(409, JSONObject()) }
                records[name] = record.put("entityId", current.getString("entityId")).put("revision", current.getInt("revision") + 1)
                ex.reply(200, record)
            }
        }
        return true
    }

    /** The storage: an object is read, or written when its Content-MD5 is the body's. */
    private fun store(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (ex.requestMethod == "PUT") {
            val bytes = ex.requestBody.readBytes()
            val md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(bytes))
            if (ex.requestHeaders.getFirst("Content-MD5") != md5) return ex.replyBytes(400, ByteArray(0))
            objects[path] = bytes
            return ex.replyBytes(200, ByteArray(0))
        }
        objects[path]?.let { ex.replyBytes(200, it) } ?: ex.replyBytes(404, ByteArray(0))
    }

    private fun accept(server: ServerSocket, serve: (Socket) -> Unit) = thread(isDaemon = true) {
        while (true) {
            val client = runCatching { server.accept() }.getOrNull() ?: break
            thread(isDaemon = true) { client.use { runCatching { serve(it) } } }
        }
    }

    /** Answers a CONNECT, then copies bytes both ways between the client and the storage. */
    private fun tunnel(client: Socket, port: Int) {
        val input = client.getInputStream()
        var tail = 0
        while (tail != 0x0d0a0d0a) tail = (tail shl 8) or input.read().also { check(it >= 0) }
        Socket(loopback, port).use { storage ->
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            val up = thread(isDaemon = true) { runCatching { input.copyTo(storage.getOutputStream()) }; runCatching { storage.shutdownOutput() } }
            runCatching { storage.getInputStream().copyTo(client.getOutputStream()) }
            up.join()
        }
    }

    /** One demux session: the client's version, its authentication, then services opened and their messages answered. */
    private fun serveDemux(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val output = socket.getOutputStream()
        var authenticated = false
        val services = HashMap<Long, String>()
        while (true) {
            val message = Message.parse(ByteArray(input.readInt()).also(input::readFully))
            val request = message.message(1)
            val data = message.message(2)?.message(1)
            when {
                request?.has(2) == true -> {
                    authenticated = request.message(2)!!.message(1)?.string(3) == ticket
                    send(output, Writer().message(1, Writer().uint(1, request.uint(1)).message(2, Writer().flag(1, authenticated))))
                }
                request?.has(3) == true -> {
                    val name = request.message(3)!!.string(2).orEmpty()
                    val opened = authenticated && name in listOf(OWNERSHIP, CLOUDSAVE)
                    val id = services.size + 1L
                    if (opened) services[id] = name
                    send(output, Writer().message(1, Writer().uint(1, request.uint(1)).message(3, Writer().uint(1, id).flag(2, opened))))
                }
                data != null -> {
                    val connection = data.uint(1)
                    val call = Message.parse(unframe(data.bytes(2)!!)!!).message(1)!!
                    val answer = Writer().uint(1, call.uint(1))
                    if (services[connection] == OWNERSHIP) ownership(call, answer) else cloudSave(call, answer)
                    send(output, Writer().message(2, Writer().message(1, Writer().uint(1, connection)
                        .bytes(2, frame(Writer().message(1, answer).toByteArray())))))
                }
            }
        }
    }

    /** The owned products (each one's Steam app id in its configuration), or a product's ownership token. */
    private fun ownership(call: Message, answer: Writer) {
        if (call.string(30) != ticket) return
        if (call.has(2)) {
            val list = Writer()
            owned.forEach { (uplayId, appId) -> list.message(1, Writer().uint(1, uplayId).string(17, "steam_app_id: $appId")) }
            answer.message(2, Writer().flag(1, true).message(2, list))
        } else {
            val product = call.message(28)!!.uint(1)
            answer.message(27, Writer().flag(1, owned.containsKey(product)).string(2, "ownership-$product"))
        }
    }

    /** A signed storage URL for each slot named, for a product the account owns (status 1); method 1 writes, with the slot's MD5. */
    private fun cloudSave(call: Message, answer: Writer) {
        val ask = call.message(2)!!
        val uplayId = ask.uint(2)
        val result = Writer().uint(1, if (owned.containsKey(uplayId)) 1 else 2)
        if (owned.containsKey(uplayId)) for (item in ask.allMessages(4)) {
            val headers = item.message(2)?.string(2)?.let { "Content-MD5: $it" }.orEmpty()
            result.message(2, Writer().bytes(1, headers.toByteArray()).string(2, "https://localhost/saves/$profileId/$uplayId/${item.string(1)}"))
        }
        answer.message(2, result)
    }

    private fun send(output: OutputStream, message: Writer) {
        output.write(frame(message.toByteArray()))
        output.flush()
    }

    private fun helperArchive(): ByteArray {
        val settings = """
            ubi.installer.url=${baseUrl()}/ubisoft/installer.exe
            ubi.auth.ticket=Ubi_v1 t={ticket}
            ubi.app.id=standin
            ubi.web.app.id=standin-web
            ubi.web.genome.id=standin-genome
            ubi.web.login.url=${baseUrl()}/ubisoft/login?appId={appId}&genomeId={genomeId}&lang={lang}&nextUrl={nextUrl}
            ubi.web.next.url=${baseUrl()}/ubisoft/signed-in
            ubi.sessions.url=${baseUrl()}/ubisoft/sessions
            ubi.session.body={"rememberMe":true}

        """.trimIndent() + (demuxPort?.let { port ->
            """
            ubi.cloud.entities.url=${baseUrl()}/ubisoft/profiles/{profileId}/entities?name={name}
            ubi.cloud.entity.create.url=${baseUrl()}/ubisoft/profiles/{profileId}/entities
            ubi.cloud.entity.url=${baseUrl()}/ubisoft/entities/{entityId}
            ubi.cloud.entity.name=save_{productId}
            ubi.cloud.entity.type=cloudsave
            ubi.cloud.save.host=localhost
            ubi.cloud.save.path=/saves/{profileId}/{productId}/{slot}
            ubi.demux.host=localhost
            ubi.demux.port=$port
            ubi.demux.client.id=standin
            ubi.demux.client.version=1
            ubi.demux.service.cloudsave=$CLOUDSAVE
            ubi.demux.service.ownership=$OWNERSHIP
            """.trimIndent()
        } ?: "")
        val out = ByteArrayOutputStream()
        TarArchiveOutputStream(ZstdCompressorOutputStream(out)).use { tar ->
            for ((name, bytes) in listOf(UbisoftHelperArchive.STUB to pe(0x14c, null), UbisoftHelperArchive.CONFIG to settings.toByteArray())) {
                tar.putArchiveEntry(TarArchiveEntry("ubihost/$name").apply { size = bytes.size.toLong() })
                tar.write(bytes)
                tar.closeArchiveEntry()
            }
        }
        return out.toByteArray()
    }

    /** The installer: a 512-byte stub, NSIS's first header, the header block (entries, strings), then one block a file. */
    private fun installer(): ByteArray {
        val files = UbisoftRuntime.FILES.map { (name, machine) -> name to pe(machine, name.takeIf { it.endsWith(".dll") }) } +
            ("version.txt" to "$build".toByteArray())
        val strings = ByteArrayOutputStream()
        val data = ByteArrayOutputStream()
        val entries = le(files.size * 28)
        for ((name, bytes) in files) {
            val packed = Deflater(Deflater.DEFAULT_COMPRESSION, true).run {
                setInput(bytes); finish()
                val buffer = ByteArray(bytes.size + 64)
                buffer.copyOf(deflate(buffer)).also { end() }
            }
            entries.putInt(20).putInt(0).putInt(strings.size()).putInt(data.size()).putInt(0).putInt(0).putInt(0)
            strings.write(name.toByteArray() + 0)
            data.write(le(4).putInt(packed.size or Int.MIN_VALUE).array())
            data.write(packed)
        }
        val header = le(64 + entries.capacity() + strings.size())
            .putInt(20, 64).putInt(24, files.size).putInt(28, 64 + entries.capacity())
        header.position(64)
        header.put(entries.array()).put(strings.toByteArray())
        val first = le(28).putInt(0).putInt(0xdeadbeef.toInt()).put("NullsoftInst".toByteArray())
            .putInt(header.capacity()).putInt(0)
        return ByteArray(512).also { it[0] = 'M'.code.toByte(); it[1] = 'Z'.code.toByte() } +
            first.array() + le(4).putInt(header.capacity()).array() + header.array() + data.toByteArray()
    }

    /** A PE image for [machine]: a DLL exporting under [exportName], or an executable when it is null. */
    private fun pe(machine: Int, exportName: String?): ByteArray {
        val wide = machine == 0x8664
        val optSize = if (wide) 240 else 224
        val section = 0x40 + 24 + optSize
        val raw = section + 40
        val image = le(raw + 40 + 64)
        image.put(0, 'M'.code.toByte()).put(1, 'Z'.code.toByte()).putInt(0x3C, 0x40)
        image.putInt(0x40, 0x4550).putShort(0x44, machine.toShort()).putShort(0x46, 1)
            .putShort(0x54, optSize.toShort()).putShort(0x56, (if (exportName != null) 0x2102 else 0x0102).toShort())
        image.putShort(0x58, (if (wide) 0x20B else 0x10B).toShort())
        if (exportName != null) {
            // Data directory 0, the export directory, at the section's start; its name right after it.
            image.putInt(0x58 + (if (wide) 112 else 96), 0x1000).putInt(0x58 + (if (wide) 116 else 100), 40)
            image.putInt(raw + 12, 0x1028)
            image.position(raw + 40)
            image.put(exportName.toByteArray())
        }
        image.position(section)
        image.put(".edata".toByteArray() + ByteArray(2)).putInt(104).putInt(0x1000).putInt(104).putInt(raw)
        return image.array()
    }

    private fun le(size: Int): ByteBuffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

    private companion object {
        const val OWNERSHIP = "ownership_service"
        const val CLOUDSAVE = "cloudsave_service"
    }
}
