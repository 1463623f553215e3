package app.jalmetra.xupermax

import app.jalmetra.data.AppInfo
import app.jalmetra.enums.AppType
import app.jalmetra.service.SteamService
import app.jalmetra.utils.CustomGameScanner
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The import's rules: a bounded read, and what a game folder picked for import is. */
object ImportCore {
    /** A game folder to import: a Steam title when its `steam_appid.txt` gives [appId], else a custom game. */
    data class Result(val folder: File, val name: String, val appId: Int?)

    /** Reads [input] whole; more than [max] bytes is refused. */
    fun bounded(input: InputStream, max: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) return out.toByteArray()
            if (out.size() + n > max) throw IllegalArgumentException("Archivo demasiado grande")
            out.write(buffer, 0, n)
        }
    }

    /**
     * [folder] as an import, null when it holds no Windows executable. A Steam title takes the name
     * Steam's store gives it, anything else its folder's.
     */
    suspend fun inspect(folder: File): Result? = withContext(Dispatchers.IO) {
        if (CustomGameScanner.findExecutable(folder) == null) return@withContext null
        val appId = runCatching { File(folder, "steam_appid.txt").inputStream().use { bounded(it, 32) }.decodeToString().trim().toInt() }.getOrNull()
        Result(folder, appId?.let { fetchSteamTitle(it.toString()) } ?: folder.name, appId)
    }

    /**
     * Adds [result] to the library: a Steam title as installed in its folder, anything else as a
     * custom game; false when that can't be done.
     */
    suspend fun import(result: Result): Boolean {
        val appId = result.appId ?: return CustomGameScanner.addFolder(result.folder)
        val steam = SteamService.instance ?: return false
        steam.appDao.insertIfMissing(appId, result.name, AppType.game.code)
        steam.appInfoDao.insert(AppInfo(appId, isDownloaded = true, customInstallPath = result.folder.path))
        return true
    }
}
