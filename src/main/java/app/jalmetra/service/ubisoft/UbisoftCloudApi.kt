package app.jalmetra.service.ubisoft

import android.content.Context
import android.webkit.WebSettings

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/**
 * Opens the production UbisoftCloudTransport from the Ubisoft helper configuration.
 */
object UbisoftCloudApi {
  /** Configuration keys that must all be present for cloud access. */
  private val REQUIRED = listOf(
    "ubi.cloud.entities.url", "ubi.cloud.entity.url", "ubi.cloud.entity.name",
    "ubi.cloud.save.host", "ubi.cloud.save.path",
    "ubi.demux.host", "ubi.demux.service.cloudsave"
  )

  /** Bounded client that never follows redirects. */
  private val http: OkHttpClient by lazy {
    // A 3xx comes back as the response instead of being followed to another host. callTimeout caps
    // a whole transfer at 10 minutes.
    OkHttpClient.Builder()
      .followRedirects(false)
      .followSslRedirects(false)
      .connectTimeout(20, TimeUnit.SECONDS)
      .readTimeout(60, TimeUnit.SECONDS)
      .writeTimeout(60, TimeUnit.SECONDS)
      .callTimeout(10, TimeUnit.MINUTES)
      .build()
  }

  /** True when every required configuration key is present. */
  fun isConfigured(context: Context): Boolean = runCatching {
    // A failing config read counts as not configured. Port and client version/id are checked only
    // when the demux connection opens.
    REQUIRED.all { UbisoftHelperConfig.optional(context, it) != null }
  }.getOrDefault(false)

  fun open(context: Context, creds: UbisoftCredentials): UbisoftCloudTransport {
    // The config lambda outlives this call, so it holds the application context when there is one.
    val ctx = context.applicationContext ?: context
    @Suppress("NAME_SHADOWING")
    val context = ctx
    // Computed only if the user-agent key is missing. A WebView failure yields null.
    val ubiUa by lazy { runCatching { WebSettings.getDefaultUserAgent(context) }.getOrNull() }
    val config: (String) -> String? = { key ->
      runCatching { UbisoftHelperConfig.optional(context, key) }.getOrNull()
        // Without a configured user agent, fall back to the device's default WebView UA.
        ?: if (key == "ubi.http.user.agent") ubiUa else null
    }

    // No demux connection is opened here; the session opens one through demuxFactory when it needs it.
    return UbisoftCloudSession(config, http, creds, demuxFactory = { openDemuxConnection(creds, config) })
  }

  private fun need(config: (String) -> String?, key: String): String =
    config(key) ?: throw UbisoftCloudException("Ubisoft cloud configuration is missing $key")

  private fun openDemuxConnection(creds: UbisoftCredentials, config: (String) -> String?): UbisoftDemuxConnection =
    UbisoftDemuxClient.connect(
      need(config, "ubi.demux.host"),
      need(config, "ubi.demux.port").toIntOrNull()
        ?: throw UbisoftCloudException("Ubisoft cloud configuration has a bad ubi.demux.port"),
      need(config, "ubi.demux.client.version").toLongOrNull()
        ?: throw UbisoftCloudException("Ubisoft cloud configuration has a bad ubi.demux.client.version"),
      need(config, "ubi.demux.client.id"),
      creds.ticket
    )
}
