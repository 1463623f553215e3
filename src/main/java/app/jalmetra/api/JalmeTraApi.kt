package app.jalmetra.api

import app.jalmetra.PrefManager
import app.jalmetra.utils.Net
import okhttp3.OkHttpClient

/** The app's own backend: where it is and the HTTP client its clients share. */
object JalmeTraApi {
    /** The backend's base URL, from the settings (a test or the start points it at a local server). */
    val BASE_URL: String get() = PrefManager.apiBaseUrl.trimEnd('/')

    val httpClient: OkHttpClient get() = Net.http
}
