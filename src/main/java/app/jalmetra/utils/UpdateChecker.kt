package app.jalmetra.utils

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import app.jalmetra.api.AccountApi
import app.jalmetra.api.JalmeTraApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The app's newest release as the backend offers it; [available] when it is newer than this build. */
data class UpdateInfo(val available: Boolean, val versionName: String, val url: String, val sha256: String, val size: Long)

/** Asks the app's backend ([JalmeTraApi.BASE_URL]) for its newest release. */
object UpdateChecker {
    suspend fun checkForUpdate(context: Context): UpdateInfo = withContext(Dispatchers.IO) {
        val installed = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
        val json = AccountApi.callJson(authorized = false) { it.url("${JalmeTraApi.BASE_URL}/api/app/update") }.getOrThrow()
        UpdateInfo(json.optLong("versionCode") > installed, json.optString("versionName"), json.optString("url"), json.optString("sha256"), json.optLong("size"))
    }
}
