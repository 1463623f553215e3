package app.jalmetra.xupermax

import android.content.Context
import app.jalmetra.api.AccountApi
import app.jalmetra.api.JalmeTraApi
import app.jalmetra.api.SupportApi
import app.jalmetra.optimize.objects
import app.jalmetra.theme.ThemeZip
import app.jalmetra.utils.CustomGameScanner
import app.jalmetra.utils.Net
import app.jalmetra.utils.StorageUtils
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A game no store sells, as the app's catalog offers it: a zip of its folder at [url], [size] bytes with SHA-256 [sha256]. */
data class IndependentGamePackage(val id: String, val name: String, val url: String, val sha256: String, val size: Long) {
    /**
     * Downloads the package ([onProgress] gets the fraction done), checks its SHA-256 and unpacks it
     * into the app's custom-games folder under [name], where the library finds it.
     */
    suspend fun install(context: Context, onProgress: (Float) -> Unit): File = withContext(Dispatchers.IO) {
        val root = CustomGameScanner.managedRoot(context).apply { mkdirs() }
        val zip = File(context.cacheDir, "packages/$id.zip").apply { parentFile?.mkdirs() }
        val folder = File(root, name.replace(Regex("[/\\\\:]"), "_").trim('.', ' ').ifEmpty { id })
        try {
            if (folder.exists()) throw IOException("$name is installed already")
            val downloaded = SupportApi.downloadSigned(url, zip, size, Net.http, onProgress).getOrThrow()
            if (!downloaded.equals(sha256, ignoreCase = true)) throw IOException("$name: the download is damaged")
            // Unpacking stops before it would fill the storage.
            runCatching { ThemeZip.extract(zip, folder, Int.MAX_VALUE, StorageUtils.getAvailableSpace(root.path)) }
                .onFailure { folder.deleteRecursively() }.getOrThrow()
            CustomGameScanner.invalidateCache()
            folder
        } finally {
            zip.delete()
        }
    }

    companion object {
        /** The packages the app's catalog (its backend, [JalmeTraApi.BASE_URL]) offers. */
        suspend fun fetchCatalog(): List<IndependentGamePackage> =
            AccountApi.callJson(authorized = false) { it.url("${JalmeTraApi.BASE_URL}/api/catalog/packages") }.getOrThrow()
                .optJSONArray("packages").objects().map { o ->
                    IndependentGamePackage(o.getString("id"), o.getString("name"), o.getString("url"), o.getString("sha256"), o.getLong("size"))
                }
    }
}
