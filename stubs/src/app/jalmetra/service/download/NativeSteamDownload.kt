// Stand-in for the native Steam depot downloader (a JNI library with no source here), the other side
// of NativeSteamDownloadListener: on a thread of its own it fetches each depot's manifest from the
// content server (asking the listener for a fresh request code when the server refuses the one it
// has), asks the listener for the server's CDN token, keeps each file that is already whole
// (reported as verifying), fetches the others' chunks, checks each chunk and file against the
// manifest's SHA-1, writes them and reports progress; onComplete ends it, with the first error.
package app.jalmetra.service.download

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.json.JSONObject

object NativeSteamDownload {
    class Depot(val depotId: Int, val manifestId: Long, val requestCode: Long)

    private val nextHandle = AtomicLong(1)
    private val cancelled = ConcurrentHashMap.newKeySet<Long>()

    private fun get(url: String): ByteArray? {
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            if (connection.responseCode == 200) connection.inputStream.use { it.readBytes() } else null
        } finally {
            connection.disconnect()
        }
    }

    private fun sha1(bytes: ByteArray) = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Downloads [depots] from [contentServer] into [installDir]; the handle stops it ([cancel]). */
    fun start(installDir: String, contentServer: String, depots: List<Depot>, listener: NativeSteamDownloadListener): Long {
        val handle = nextHandle.getAndIncrement()
        val base = contentServer.trimEnd('/')
        thread(name = "steam-depot-download-$handle", isDaemon = true) {
            var written = 0L
            var completed = 0
            val error = runCatching {
                depots.forEachIndexed { index, depot ->
                    fun manifest(code: Long) = get("$base/depot/${depot.depotId}/manifest/${depot.manifestId}/$code")
                    val manifest = (manifest(depot.requestCode) ?: manifest(listener.refreshManifestRequestCode(depot.depotId, depot.manifestId)))
                        ?.let { JSONObject(it.toString(Charsets.UTF_8)) } ?: throw IOException("The content server refused manifest ${depot.manifestId}")
                    val token = listener.getCdnAuthToken(depot.depotId, URI(base).authority).orEmpty()
                    val files = manifest.getJSONArray("files").let { a -> (0 until a.length()).map(a::getJSONObject) }
                    val total = files.sumOf { it.getLong("size") }
                    var done = 0L
                    files.forEachIndexed { fileIndex, file ->
                        val target = File(installDir, file.getString("name"))
                        if (target.isFile && sha1(target.readBytes()) == file.getString("sha1")) {
                            listener.onVerifying(target.path, fileIndex + 1, files.size)
                            done += target.length()
                            listener.onProgress(depot.depotId, done, total, index, depots.size, true)
                            return@forEachIndexed
                        }
                        val part = File(target.path + ".partial").apply { parentFile?.mkdirs(); writeBytes(ByteArray(0)) }
                        val chunks = file.getJSONArray("chunks")
                        for (i in 0 until chunks.length()) {
                            if (handle in cancelled) throw IOException("cancelled")
                            val sha = chunks.getString(i)
                            val chunk = get("$base/depot/${depot.depotId}/chunk/$sha?token=$token") ?: throw IOException("Chunk $sha of ${target.name} wasn't served")
                            if (handle in cancelled) throw IOException("cancelled")
                            if (sha1(chunk) != sha) throw IOException("Chunk $sha of ${target.name} failed its check")
                            part.appendBytes(chunk)
                            done += chunk.size
                            written += chunk.size
                            listener.onProgress(depot.depotId, done, total, index, depots.size, false)
                        }
                        if (sha1(part.readBytes()) != file.getString("sha1") || !part.renameTo(target.apply { delete() })) {
                            throw IOException("${target.name} failed its check")
                        }
                    }
                    completed++
                }
            }.exceptionOrNull()
            cancelled.remove(handle)
            listener.onComplete(error == null, error?.message.orEmpty(), written, completed, 0)
        }
        return handle
    }

    fun cancel(handle: Long) {
        cancelled += handle
    }
}
