package app.jalmetra

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import app.jalmetra.ui.enums.PaneType
import app.jalmetra.ui.enums.SortOption
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.UUID
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The app's settings and small persisted state, in one SharedPreferences file. [init] runs when
 * the app starts; each property reads and writes its key directly, so a value survives a restart.
 */
object PrefManager {
    private const val FILE = "PluviaPreferences"

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        _jalmeTraSignedIn.value = prefs.getBoolean(KEY_SIGNED_IN, false)
        _discordRelayTokenPresent.value = discordRelayToken.isNotBlank()
    }

    // Settings
    var autoApplyKnownConfig by bool("auto_apply_known_config", true)
    var fexCodeMapUploadEnabled by bool("fex_code_map_upload_enabled", false)
    var fexCodeCacheUseEnabled by bool("fex_code_cache_use_enabled", false)
    var sharedShaderCache by bool("shared_shader_cache", true)
    var usageAnalyticsEnabled by bool("usage_analytics_enabled", false)
    var ubisoftCloudSaveUploads by bool("ubisoft_cloud_save_uploads", false)
    var achievementShowNotification by bool("achievement_show_notification", true)
    var achievementPlaySound by bool("achievement_play_sound", true)
    var swapFaceButtons by bool("swap_face_buttons", false)
    var saveBackupsToKeep by int("save_backups_to_keep", 3)
    var customGameManualFolders by stringSet("custom_game_manual_folders")

    // Default container configuration
    var graphicsDriver by string("graphics_driver", "turnip")
    var dxWrapper by string("dx_wrapper", "dxvk")
    var dxWrapperConfig by string("dx_wrapper_config", "")
    /** The default container config's other settings, as [com.winlator.container.ContainerData] JSON. */
    var defaultContainerConfig by string("default_container_config", "")
    /** The screen orientation while a game runs (an `ActivityInfo.SCREEN_ORIENTATION_` value). */
    var gameOrientation by int("game_orientation", android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)

    /** The app backend's base URL (JalmeTraApi.BASE_URL). */
    var apiBaseUrl by string("api_base_url", "https://api.backend.example")

    /** The theme store's API (DeckThemes); a test or the start points it at a local server. */
    var themeStoreBaseUrl by string("theme_store_base_url", "https://api.deckthemes.com")

    /** The Nexus Mods API; a test or the start points it at a local server. */
    var nexusApiBaseUrl by string("nexus_api_base_url", "https://api.nexusmods.com/v1")

    /** Nexus Mods' sign-in (OAuth) server; a test or the start points it at a local server. */
    var nexusAuthBaseUrl by string("nexus_auth_base_url", "https://users.nexusmods.com")

    /** The Nexus Mods website, whose file pages give the `nxm://` download links; a test or the start points it at a local server. */
    var nexusWebBaseUrl by string("nexus_web_base_url", "https://www.nexusmods.com")

    /** GOG's product API; a test or the start points it at a local server. */
    var gogApiBaseUrl by string("gog_api_base_url", "https://api.gog.com")

    /** GOG's content system (builds, manifests, secure links); a test or the start points it at a local server. */
    var gogContentBaseUrl by string("gog_content_base_url", "https://content-system.gog.com")

    /** GOG's sign-in (token) server and its account API; a test or the start points them at a local server. */
    var gogAuthBaseUrl by string("gog_auth_base_url", "https://auth.gog.com")
    var gogEmbedBaseUrl by string("gog_embed_base_url", "https://embed.gog.com")

    /** GOG's cloud storage (saves) and its clients' remote config (their save locations); a test or the start points them at a local server. */
    var gogCloudStorageBaseUrl by string("gog_cloud_storage_base_url", "https://cloudstorage.gog.com")
    var gogRemoteConfigBaseUrl by string("gog_remote_config_base_url", "https://remote-config.gog.com")

    /** Epic's OAuth (token) server; a test or the start points it at a local server. */
    var epicAuthBaseUrl by string("epic_auth_base_url", "https://account-public-service-prod.ol.epicgames.com")

    /** Epic's launcher service (the account's apps, their builds) and catalog (titles, DLC); a test or the start points them at a local server. */
    var epicLauncherBaseUrl by string("epic_launcher_base_url", "https://launcher-public-service-prod06.ol.epicgames.com")
    var epicCatalogBaseUrl by string("epic_catalog_base_url", "https://catalog-public-service-prod06.ol.epicgames.com")

    /** EA's account server (tokens, auth codes) and its licence and entitlement services; a test or the start points them at a local server. */
    var eaAuthBaseUrl by string("ea_auth_base_url", "https://accounts.ea.com")
    var eaServicesBaseUrl by string("ea_services_base_url", "https://service-aggregation-layer.juno.ea.com")

    /** GOG's games database (summaries) and Steam's store (search, screenshots) and image CDN, for the recommendations and the library's art. */
    var gogGamesDbBaseUrl by string("gog_gamesdb_base_url", "https://gamesdb.gog.com")
    var steamStoreBaseUrl by string("steam_store_base_url", "https://store.steampowered.com")
    /** Amazon Games' servers (sign-in, entitlements, manifests, files); blank, the app holds no Amazon session. */
    var amazonApiBaseUrl by string("amazon_api_base_url", "")
    /** Where the Steam session logs on (SteamLogOn); blank, the app holds no Steam session. */
    var steamApiBaseUrl by string("steam_api_base_url", "")
    var steamCdnBaseUrl by string("steam_cdn_base_url", "https://shared.steamstatic.com/store_item_assets/steam/apps")

    /** The app's file host (engine payloads, store helpers) and its mirror, tried in that order. */
    var fileHostBaseUrl by string("file_host_base_url", "https://files.backend.example")
    var fileHostFallbackUrl by string("file_host_fallback_url", "https://mirror.backend.example")

    /** The web player's own settings of each game it plays (`WebViewContainer`s as JSON, by slug). */
    var webViewContainers by string("webview_containers", "{}")

    // Accounts
    var steamUserSteamId64 by long("steam_user_steam_id_64", 0L)
    var tipped by bool("tipped", false)

    /** The key that [Crypto] seals the stored store sign-ins with (Base64), made on first use. */
    var cryptoKey by string("crypto_key", "")

    private const val KEY_SIGNED_IN = "jalmetra_signed_in"
    private val _jalmeTraSignedIn = MutableStateFlow(false)

    /** Whether a JalmeTra account is signed in on this device. */
    val jalmeTraSignedIn: StateFlow<Boolean> = _jalmeTraSignedIn.asStateFlow()

    fun setJalmeTraSignedIn(signedIn: Boolean) {
        prefs.edit().putBoolean(KEY_SIGNED_IN, signedIn).apply()
        _jalmeTraSignedIn.value = signedIn
    }

    // Discord relay for debug reports
    private val _discordRelayTokenPresent = mutableStateOf(false)

    /** Whether a Discord relay token is stored, observable from Compose. */
    val discordRelayTokenPresent: State<Boolean> get() = _discordRelayTokenPresent

    private var storedDiscordRelayToken by string("discord_relay_token", "")
    var discordRelayToken: String
        get() = storedDiscordRelayToken
        set(value) {
            storedDiscordRelayToken = value
            _discordRelayTokenPresent.value = value.isNotBlank()
        }
    var discordLinkedName by string("discord_linked_name", "")
    var discordOauthNonce by string("discord_oauth_nonce", "")
    var discordMergePending by bool("discord_merge_pending", false)

    // Themes
    /** The library layout a theme chose, or [PaneType.UNDECIDED] when no theme chose one. */
    var themedLibraryLayout by enum("themed_library_layout", PaneType.UNDECIDED)

    // Library
    /** The library's layout as the user picked it (a theme's choice, [themedLibraryLayout], goes first). */
    var libraryLayout by enum("library_layout", PaneType.GRID_CAPSULE)
    var librarySort by enum("library_sort", SortOption.RECENTLY_PLAYED)

    fun clearThemedLibraryLayout() {
        themedLibraryLayout = PaneType.UNDECIDED
    }

    // Optimize
    var optimizeLastEntitlementJson by string("optimize_last_entitlement_json", "")
    var optimizeLastEntitlementAt by long("optimize_last_entitlement_at", 0L)
    var optimizeAccountChangedAt by long("optimize_account_changed_at", 0L)
    var optimizeLastPlan by string("optimize_last_plan", "")
    var optimizeLastRulesVersion by string("optimize_last_rules_version", "")

    /** A random id made on first use and kept, which optimize reports send only hashed. */
    val optimizeDeviceId: String
        get() = prefs.getString("optimize_device_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("optimize_device_id", it).apply()
        }

    // Caches
    var deviceGameStatsCache by string("device_game_stats_cache", "{}")

    private fun bool(key: String, default: Boolean) = pref(
        { getBoolean(key, default) },
        { putBoolean(key, it) },
    )

    private fun int(key: String, default: Int) = pref({ getInt(key, default) }, { putInt(key, it) })

    private fun long(key: String, default: Long) = pref({ getLong(key, default) }, { putLong(key, it) })

    private fun string(key: String, default: String) = pref(
        { getString(key, default) ?: default },
        { putString(key, it) },
    )

    /** An enum kept by its name; a name no entry has any more reads as [default]. */
    private inline fun <reified E : Enum<E>> enum(key: String, default: E) = pref(
        { getString(key, null)?.let { name -> enumValues<E>().firstOrNull { it.name == name } } ?: default },
        { putString(key, it.name) },
    )

    private fun stringSet(key: String) = pref(
        { getStringSet(key, null)?.toSet() ?: emptySet() },
        { putStringSet(key, it) },
    )

    private fun <T> pref(
        read: SharedPreferences.() -> T,
        write: SharedPreferences.Editor.(T) -> Unit,
    ) = object : ReadWriteProperty<Any?, T> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = prefs.read()

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            prefs.edit().apply { write(value) }.apply()
        }
    }
}
