/*
 * Reads the helper's properties file lazily and keeps it in a volatile cache until reset is called
 * after a new extraction. The constants are the property keys. value requires a non-blank entry
 * and throws otherwise, while optional returns null for a missing or blank key. fill substitutes
 * {name} placeholders, headers parses a pipe-separated list of name:value pairs, and loginUrl
 * assembles the web login address from URL-encoded settings.
 */
package app.jalmetra.service.ubisoft

import android.content.Context
import java.io.File
import java.net.URLEncoder
import java.util.Properties

object UbisoftHelperConfig {
    const val APP_ID = "ubi.app.id"
    const val WEB_APP_ID = "ubi.web.app.id"
    const val WEB_GENOME_ID = "ubi.web.genome.id"
    const val WEB_LOGIN_URL = "ubi.web.login.url"
    const val WEB_NEXT_URL = "ubi.web.next.url"
    const val AUTH_REMEMBER = "ubi.auth.remember"
    const val AUTH_TICKET = "ubi.auth.ticket"
    const val SESSION_HEADER = "ubi.auth.session.header"
    const val CHALLENGE_HEADER = "ubi.auth.challenge.header"
    const val HTTP_USER_AGENT = "ubi.http.user.agent"
    const val HTTP_HEADERS = "ubi.http.headers"
    const val SESSIONS_URL = "ubi.sessions.url"
    const val SESSION_BODY = "ubi.session.body"
    const val PROFILE_URL = "ubi.profiles.me.url"
    const val INSTALLER_URL = "ubi.installer.url"
    const val CLOUD_ENTITIES_URL = "ubi.cloud.entities.url"
    const val CLOUD_ENTITY_CREATE_URL = "ubi.cloud.entity.create.url"
    const val CLOUD_ENTITY_URL = "ubi.cloud.entity.url"
    const val CLOUD_ENTITY_NAME = "ubi.cloud.entity.name"
    const val CLOUD_ENTITY_TYPE = "ubi.cloud.entity.type"
    const val CLOUD_SPACE_ID = "ubi.cloud.space.id"
    const val CLOUD_SAVE_HOST = "ubi.cloud.save.host"
    const val CLOUD_SAVE_PATH = "ubi.cloud.save.path"
    const val DEMUX_HOST = "ubi.demux.host"
    const val DEMUX_PORT = "ubi.demux.port"
    const val DEMUX_CLIENT_ID = "ubi.demux.client.id"
    const val DEMUX_CLIENT_VERSION = "ubi.demux.client.version"
    const val DEMUX_SERVICE_CLOUDSAVE = "ubi.demux.service.cloudsave"
    const val DEMUX_SERVICE_OWNERSHIP = "ubi.demux.service.ownership"

    /**
     * Two threads may each load the file at the same time; whichever result is written last is
     * kept.
     */
    @Volatile
    private var cached: Properties? = null

    private fun properties(filesDir: File): Properties {
        // After the first load, later edits to the file are not seen until reset clears this
        // cache.
        return cached ?: UbisoftHelperArchive.loadConfig(filesDir).also { cached = it }
    }

    internal fun value(properties: Properties, name: String): String {
        // The message names the missing key, which helps trace an incomplete properties file.
        return optional(properties, name)
            ?: throw IllegalStateException("Ubisoft helper configuration is missing $name")
    }

    internal fun optional(properties: Properties, name: String): String? {
        // Values are trimmed, so an entry of only spaces is treated like a missing key.
        return properties.getProperty(name)?.trim()?.takeIf { it.isNotEmpty() }
    }

    fun value(context: Context, name: String): String = value(properties(context.filesDir), name)

    fun optional(context: Context, name: String): String? = optional(properties(context.filesDir), name)

    /**
     * Example: template "a/{id}/b" with id=42 gives "a/42/b". Placeholders without a value stay
     * literally in the result, and because entries are applied in map order, a later entry can
     * also replace a placeholder that an earlier value introduced.
     */
    fun fill(template: String, values: Map<String, String>): String {
        return values.entries.fold(template) { url, (name, value) ->
            url.replace("{$name}", value)
        }
    }

    /**
     * Example: raw "A: x|B: {t}" with t=1 gives [A to "x", B to "1"]. A null raw string yields one
     * empty entry, which is dropped.
     */
    internal fun headers(raw: String?, values: Map<String, String>): List<Pair<String, String>> {
        return raw.orEmpty().split('|').mapNotNull { entry ->
            val separator = entry.indexOf(':')
            // An entry without a colon yields an empty name and is skipped, so the separator below
            // is always a real index. Only the first colon splits, so values such as URLs keep
            // their own colons.
            val name = entry.substringBefore(':', "").trim()
            if (name.isEmpty()) return@mapNotNull null
            name to fill(entry.substring(separator + 1).trim(), values)
        }
    }

    internal fun loginUrl(p: Properties, language: String): String {
        // Each substituted value is form-encoded as UTF-8, so spaces become "+" and reserved
        // characters are percent-escaped before insertion.
        return fill(
            value(p, WEB_LOGIN_URL),
            mapOf(
                "appId" to URLEncoder.encode(value(p, WEB_APP_ID), "UTF-8"),
                "genomeId" to URLEncoder.encode(value(p, WEB_GENOME_ID), "UTF-8"),
                "lang" to URLEncoder.encode(language, "UTF-8"),
                "nextUrl" to URLEncoder.encode(value(p, WEB_NEXT_URL), "UTF-8"),
            ),
        )
    }

    /**
     * Reads through the shared cache, so it reflects the config that was loaded before the most
     * recent reset.
     */
    fun loginUrl(context: Context, language: String): String = loginUrl(properties(context.filesDir), language)

    internal fun reset() {
        cached = null
    }
}
