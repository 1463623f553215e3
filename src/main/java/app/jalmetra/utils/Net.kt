package app.jalmetra.utils

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/** The app's shared HTTP clients, so connections and threads are pooled across callers. */
object Net {
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** For downloads a game launch waits on: the same pool, with a longer read timeout for big files. */
    val launchDownload: OkHttpClient = http.newBuilder()
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
}
