package app.jalmetra.utils

import android.content.Context
import app.jalmetra.R
import app.jalmetra.api.SupportApi
import com.winlator.contents.ContentsManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
        val archive = File(context.cacheDir, "contents_download")
        runCatching {
            SupportApi.downloadSigned(entry.url, archive, Long.MAX_VALUE, Net.http, onProgress).getOrThrow()
            val manager = ContentsManager(context)
            manager.finishInstall(archive.inputStream().use(manager::extract))
        }.also { archive.delete() }.fold(
            { InstallResult(true, context.getString(R.string.contents_install_success, entry.name)) },
            { InstallResult(false, context.getString(R.string.contents_install_failed, it.message.orEmpty())) },
        )
    }
}
