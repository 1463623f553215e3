package app.jalmetra.utils

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import app.jalmetra.PrefManager
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/** The app's newest release as the backend offers it; [available] when it is newer than this build. */
data class UpdateInfo(val available: Boolean, val versionName: String, val url: String, val sha256: String, val size: Long)

/** Asks the app's backend ([PrefManager.apiBaseUrl]) for its newest release. */
object UpdateChecker {
    suspend fun checkForUpdate(context: Context): UpdateInfo = withContext(Dispatchers.IO) {
        val installed = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
        val request = Request.Builder().url("${PrefManager.apiBaseUrl.trimEnd('/')}/api/app/update").build()
        val json = Net.http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} from the update service")
            JSONObject(response.body!!.string())
        }
        UpdateInfo(json.optLong("versionCode") > installed, json.optString("versionName"), json.optString("url"), json.optString("sha256"), json.optLong("size"))
    }
}
