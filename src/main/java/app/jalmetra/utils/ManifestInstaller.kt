package app.jalmetra.utils

import android.content.Context
import app.jalmetra.R
import com.winlator.contents.ContentsManager
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Installs a content package of the contents manifest: downloaded, then put in place by [ContentsManager]. */
object ManifestInstaller {
    class InstallResult(val success: Boolean, val message: String)

    /** Downloads [entry] (reporting its share done to [onProgress]) and installs it. */
    suspend fun installManifestEntry(
        context: Context,
        entry: BestConfigService.ManifestEntry,
        isDriver: Boolean,
        contentType: String,
        onProgress: (Float) -> Unit,
    ): InstallResult = withContext(Dispatchers.IO) {
        runCatching {
            val archive = Net.http.newCall(Request.Builder().url(entry.url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code} for ${entry.name}")
                val body = response.body!!
                val bytes = java.io.ByteArrayOutputStream()
                val buffer = ByteArray(64 * 1024)
                body.byteStream().use { input ->
                    while (true) {
                        val read = input.read(buffer).takeIf { it >= 0 } ?: break
                        bytes.write(buffer, 0, read)
                        if (body.contentLength() > 0) onProgress(bytes.size().toFloat() / body.contentLength())
                    }
                }
                bytes.toByteArray()
            }
            val manager = ContentsManager(context)
            manager.finishInstall(manager.extract(archive.inputStream()))
        }.fold(
            { InstallResult(true, context.getString(R.string.contents_install_success, entry.name)) },
            { InstallResult(false, context.getString(R.string.contents_install_failed, it.message.orEmpty())) },
        )
    }
}
