package app.jalmetra.service.gog

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.system.OsConstants
import app.jalmetra.utils.Net
import com.winlator.container.Container
import com.winlator.core.WineRegistryEditor
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import timber.log.Timber

object GogGalaxyService {

    // Runs `comet` (shipped as libcomet.so) as a process on the Android host,
    // and registers a GalaxyCommunication service inside Wine prefixes that
    // points at a bundled dummy .exe.

    // Only run comet when it can do useful work: there are real
    // credentials to re-auth with, AND either the token is still
    // comfortably valid or we have internet to refresh it -- an expired
    // token with no connection can never authenticate.
    fun isActive(context: Context, offline: Boolean): Boolean {
        if (offline) return false
        val comet = File(context.applicationInfo.nativeLibraryDir, COMET_LIB)
        if (!comet.exists()) return false
        return hasUsableCredentials(context)
    }

    private fun hasUsableCredentials(context: Context): Boolean {
        val galaxy = runCatching {
            JSONObject(File(GOGAuthManager.getAuthConfigPath(context)).readText())
                .optJSONObject("YOUR_GOG_CLIENT_ID")
        }.getOrNull() ?: return false
        if (galaxy.optString("refresh_token").isEmpty() ||
            galaxy.optString("user_id").isEmpty()
        ) {
            return false
        }
        // Times are in seconds, and missing fields default to 0, so the token counts as expired.
        // Example: loginTime 1000.0 and expires_in 3600 give expiresAt 4600.
        val expiresAt = galaxy.optDouble("loginTime", 0.0) + galaxy.optInt("expires_in", 0)
        val now = System.currentTimeMillis() / 1000.0
        // The 60-second margin treats a token expiring within a minute as expired, so with the
        // numbers above it counts as valid only while now < 4540.
        return now < expiresAt - 60 || hasInternet(context)
    }

    private fun hasInternet(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    // Prefix setup: install our always-exit-0 dummy .exe and register it as
    // the GalaxyCommunication service. A prefix that already has a
    // real-sized GalaxyCommunication.exe is left completely alone and
    // nothing is registered.
    fun preparePrefix(context: Context, container: Container) {
        runCatching {
            val wineRoot = File(container.getRootDir(), ".wine")
            val exe = File(wineRoot, SERVICE_EXE_RELATIVE)
            // This return exits preparePrefix, so a prefix with a real binary or a failed install
            // gets no registry entries.
            if (!installDummy(context, exe)) return
            if (writeRegistry(File(wineRoot, "system.reg"))) {
                Timber.tag(TAG).i("Registered GalaxyCommunication service in prefix")
            }
        }.onFailure { Timber.tag(TAG).e(it, "Failed to prepare prefix for Galaxy service") }
    }

    fun start(context: Context) {
        // Bumping generation inside the lock invalidates any launch still prefetching; the old
        // process is stopped without blocking so the caller never waits up to 4 seconds for it to
        // be reaped.
        val gen = synchronized(lock) {
            stopLocked(blocking = false)
            generation += 1
            generation
        }
        // Async: the credential/username prefetch in launch() can block on
        // the network.
        val appContext = context.applicationContext
        Thread({ launch(appContext, gen) }, "comet-start").start()
    }

    fun stop(blocking: Boolean = true) {
        synchronized(lock) {
            // Increment before stopping so a launch thread between its prefetch and the locked
            // block sees a stale gen and never starts a process.
            generation += 1
            stopLocked(blocking)
        }
    }

    private fun launch(context: Context, gen: Int) {
        runCatching {
            val nativeDir = context.applicationInfo.nativeLibraryDir
            val comet = File(nativeDir, COMET_LIB)
            if (!comet.exists()) {
                Timber.tag(TAG).w("libcomet.so not available, skipping Galaxy service")
                return
            }
            // runBlocking blocks only the comet-start thread, never the caller of start().
            val creds = runBlocking { GOGAuthManager.getStoredCredentials(context) }.getOrNull()
            if (creds == null || creds.accessToken.isEmpty() || creds.refreshToken.isEmpty() || creds.userId.isEmpty()) {
                // Do NOT launch comet without credentials.
                Timber.tag(TAG).w("No GOG credentials, skipping Galaxy service")
                return
            }
            // HOME lives under filesDir so the username cache persists, while scratch files go to
            // cacheDir.
            val home = File(context.filesDir, "comet").apply { mkdirs() }
            val tmpDir = File(context.cacheDir, "comet-tmp").apply { mkdirs() }
            val username = resolveUsername(home, creds.userId, creds.accessToken)
            val command = buildCommand(
                binary = File(nativeDir, COMET_LIB),
                accessToken = creds.accessToken,
                refreshToken = creds.refreshToken,
                userId = creds.userId,
                username = username,
                homeDir = home,
                tmpDir = tmpDir,
            )
            // The XDG directories are created up front so they exist when comet starts.
            command.env["XDG_DATA_HOME"]?.let { File(it).mkdirs() }
            command.env["XDG_CONFIG_HOME"]?.let { File(it).mkdirs() }
            synchronized(lock) {
                // stop() or a newer start() raced while we were prefetching.
                // Don't start an orphaned process nobody owns.
                if (gen != generation) return
                val pb = ProcessBuilder(command.args)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.to(File(context.cacheDir, "comet.log")))
                pb.environment().putAll(command.env)
                // Assigned under the lock, so stopLocked sees either null or a fully started
                // process.
                process = pb.start()
            }
            Timber.tag(TAG).i("Started Galaxy service (comet)")
        }.onFailure { Timber.tag(TAG).e(it, "Failed to start Galaxy service") }
    }

    private fun stopLocked(blocking: Boolean) {
        // Clearing process first makes a repeated stop a no-op, so each process is signalled and
        // reaped once.
        val p = process ?: return
        process = null
        // Ask comet to exit with SIGTERM before reaping it.
        runCatching { pidOf(p)?.let { android.os.Process.sendSignal(it, OsConstants.SIGTERM) } }
            .onFailure { Timber.tag(TAG).w(it, "Failed to signal Galaxy service") }
        // When the pid cannot be read no SIGTERM is sent, and reap waits the full 3 seconds before
        // forcing the process down.
        if (blocking) {
            reap(p)
        } else {
            // Reap on a throwaway thread so the caller doesn't wait for it.
            Thread({ reap(p) }, "comet-stop").start()
        }
    }

    // Command line and environment comet is launched with.
    internal fun buildCommand(
        binary: File,
        accessToken: String,
        refreshToken: String,
        userId: String,
        username: String,
        homeDir: File,
        tmpDir: File,
    ) = CometCommand(
        args = listOf(binary.absolutePath, "--username", username),
        env = buildMap {
            put("COMET_ACCESS_TOKEN", accessToken)
            put("COMET_REFRESH_TOKEN", refreshToken)
            put("COMET_USER_ID", userId)
            put("HOME", homeDir.absolutePath)
            put("XDG_DATA_HOME", File(homeDir, ".local/share").absolutePath)
            put("XDG_CONFIG_HOME", File(homeDir, ".config").absolutePath)
            put("TMPDIR", tmpDir.absolutePath)
            put("COMET_LOG", "info")
        },
    )

    /** The GOG user's username, looked up from GOG once per account and
     * cached in comet's HOME. A failed lookup (offline, GOG hiccup) must
     * never prevent launching: fall back to a neutral label that is
     * obviously not an account name. */
    private fun resolveUsername(home: File, userId: String, accessToken: String): String {
        val cache = File(home, GOG_USER_CACHE)
        val cached = runCatching { JSONObject(cache.readText()) }.getOrNull()
        // The cache is keyed by user_id, so switching accounts triggers a fresh lookup instead of
        // reusing another account's name.
        if (cached != null && cached.optString("user_id") == userId) {
            val name = cached.optString("username")
            if (name.isNotBlank()) return name
        }
        val fetched = runCatching { fetchUsername(userId, accessToken) }
            .onFailure { Timber.tag(TAG).w("GOG username lookup failed: ${it.javaClass.simpleName}") }
            .getOrNull()
        // A failed lookup is not cached, so the next launch tries again.
        if (fetched.isNullOrBlank()) return USERNAME_FALLBACK
        // A failed cache write is ignored; the fetched name is still used for this launch.
        runCatching {
            cache.writeText(JSONObject().put("user_id", userId).put("username", fetched).toString())
        }
        return fetched
    }

    private fun fetchUsername(userId: String, accessToken: String): String? {
        val request = Request.Builder()
            .url("https://$GOG_USERS_HOST/users/$userId")
            .header("Authorization", "Bearer $accessToken")
            .get()
            .build()
        usernameClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val body = response.body?.string() ?: return null
            // A blank username counts as a failed lookup.
            return JSONObject(body).optString("username").takeIf { it.isNotBlank() }
        }
    }

    /** Idempotently merge the GalaxyCommunication service entry into a prefix's system.reg. */
    internal fun writeRegistry(systemReg: File): Boolean {
        if (!systemReg.isFile) {
            Timber.tag(TAG).w("No system.reg at ${systemReg.absolutePath}, skipping Galaxy service registration")
            return false
        }
        WineRegistryEditor(systemReg).use { reg ->
            if (isRegistered(reg)) return false
            reg.setCreateKeyIfNotExist(true)
            reg.setExpandStringValue(SERVICE_KEY, "ImagePath", SERVICE_IMAGE_PATH)
            reg.setStringValue(SERVICE_KEY, "ObjectName", SERVICE_OBJECT_NAME)
            reg.setDwordValue(SERVICE_KEY, "Start", SERVICE_START_DEMAND)
            reg.setDwordValue(SERVICE_KEY, "ErrorControl", SERVICE_ERROR_NORMAL)
            reg.setDwordValue(SERVICE_KEY, "Type", SERVICE_TYPE_WIN32_OWN_PROCESS)
            reg.setDwordValue(SERVICE_KEY, "PreshutdownTimeout", SERVICE_PRESHUTDOWN_TIMEOUT)
            reg.setStringValue(CLIENT_PATHS_KEY, "client", CLIENT_PATH)
            return true
        }
    }

    private fun isRegistered(reg: WineRegistryEditor): Boolean =
        reg.getExpandStringValue(SERVICE_KEY, "ImagePath") == SERVICE_IMAGE_PATH &&
        reg.getStringValue(SERVICE_KEY, "ObjectName") == SERVICE_OBJECT_NAME &&
        dword(reg, "Start") == SERVICE_START_DEMAND &&
        dword(reg, "ErrorControl") == SERVICE_ERROR_NORMAL &&
        dword(reg, "Type") == SERVICE_TYPE_WIN32_OWN_PROCESS &&
        dword(reg, "PreshutdownTimeout") == SERVICE_PRESHUTDOWN_TIMEOUT &&
        reg.getStringValue(CLIENT_PATHS_KEY, "client") == CLIENT_PATH

    /**
     * A throw becomes null, which never equals a constant, so the entry is treated as unregistered
     * and rewritten.
     */
    private fun dword(reg: WineRegistryEditor, name: String): Int? =
        runCatching { reg.getDwordValue(SERVICE_KEY, name) }.getOrNull()

    /**
     * Place (or refresh) the dummy always-exit-0 GalaxyCommunication.exe in
     * [dest]. Overwrites an existing file when it differs from the bundled
     * asset, but leaves a real-sized one completely untouched — see
     * preparePrefix().
     * @return true if a dummy is present at [dest] after this call.
     */
    private fun installDummy(context: Context, dest: File): Boolean {
        // The size check runs before the asset is read, so a real binary is never read or
        // overwritten.
        if (dest.isFile && dest.length() > REAL_SERVICE_MIN_SIZE) {
            Timber.tag(TAG).i("Real GalaxyCommunication.exe present in prefix, leaving it alone")
            return false
        }
        val bytes = context.assets.open(DUMMY_ASSET).use { it.readBytes() }
        // Comparing lengths first avoids reading the whole file when the sizes differ.
        if (dest.isFile && dest.length() == bytes.size.toLong() && dest.readBytes().contentEquals(bytes)) {
            return true
        }
        val dir = dest.parentFile ?: return false
        dir.mkdirs()
        // Write-then-rename so a half-written EXE is never left at [dest].
        val tmp = File(dir, "${dest.name}.tmp")
        tmp.writeBytes(bytes)
        if (!tmp.renameTo(dest)) {
            tmp.delete()
            Timber.tag(TAG).w("Failed to install GalaxyCommunication.exe into prefix")
            return false
        }
        return true
    }

    private fun reap(p: Process) {
        runCatching {
            // Gives comet 3 seconds to exit after SIGTERM, then kills it; a blocking stop waits at
            // most about 4 seconds.
            if (!p.waitFor(3, TimeUnit.SECONDS)) {
                p.destroyForcibly()
                p.waitFor(1, TimeUnit.SECONDS)
            }
        }.onFailure { Timber.tag(TAG).w(it, "Failed to stop Galaxy service") }
    }

    // Reflect the private "pid" field of the process for sendSignal().
    private fun pidOf(p: Process): Int? = runCatching {
        // Any failure to read the field yields null, and the SIGTERM is skipped.
        p.javaClass.getDeclaredField("pid").apply { isAccessible = true }.getInt(p)
    }.getOrNull()

    internal data class CometCommand(val args: List<String>, val env: Map<String, String>)

    private const val TAG = "GogGalaxy"

    private val lock = Any()
    private var generation = 0
    private var process: Process? = null

    private const val COMET_LIB = "libcomet.so"
    private const val DUMMY_ASSET = "gog/GalaxyCommunication.exe"

    // Whatever installDummy() writes is well under this threshold; anything
    // larger is assumed to be the real GOG Galaxy service binary.
    private const val REAL_SERVICE_MIN_SIZE = 1L shl 20

    private const val SERVICE_EXE_RELATIVE = "drive_c/ProgramData/GOG.com/Galaxy/redists/GalaxyCommunication.exe"
    const val SERVICE_KEY = "System\\CurrentControlSet\\Services\\GalaxyCommunication"
    const val CLIENT_PATHS_KEY = "Software\\Wow6432Node\\GOG.com\\GalaxyClient\\paths"

    // Service image path inside the prefix and the Galaxy client-install path.
    const val SERVICE_IMAGE_PATH = "C:\\ProgramData\\GOG.com\\Galaxy\\redists\\GalaxyCommunication.exe"
    const val CLIENT_PATH = "C:\\Program Files\\GOG Galaxy"
    const val SERVICE_TYPE_WIN32_OWN_PROCESS = 0x10
    const val SERVICE_START_DEMAND = 3
    const val SERVICE_ERROR_NORMAL = 1
    /**
     * In milliseconds: 180 * 1000 = 180,000, three minutes.
     */
    const val SERVICE_PRESHUTDOWN_TIMEOUT = 180 * 1000
    const val SERVICE_OBJECT_NAME = "LocalSystem"

    /** Per-user GOG username cache, kept inside comet's HOME. */
    private const val GOG_USER_CACHE = "gog_user.json"
    private const val GOG_USERS_HOST = "users.gog.com"
    private const val USERNAME_FALLBACK = "GOG User"

    // callTimeout bounds a dead network so the lookup falls back to
    // USERNAME_FALLBACK instead of waiting indefinitely.
    private val usernameClient: OkHttpClient by lazy {
        Net.http.newBuilder().callTimeout(5, TimeUnit.SECONDS).build()
    }
}
