/*
 * Keeps the sound settings and installed packs in memory and mirrors them to `state.json`. Every
 * settings change goes through `update`, which replaces `state`, publishes it on `settings`, saves
 * it and then calls `apply`. `apply` reconfigures `UiSounds` and calls `refreshMusic`. An import
 * copies the zip into a temporary work folder, unpacks and validates it, moves it into the folder
 * named by the manifest's pack id, records its origin and relists `packs`. `init` must run before
 * anything else, because `root` and `appContext` are only set there.
 */
package app.jalmetra.theme.sound

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import app.jalmetra.theme.StoreTheme
import app.jalmetra.theme.ThemeStoreClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.io.File
import java.io.IOException

/**
 * The UI sound and menu music settings and the installed sound packs, kept under
 * `filesDir/sounds/` (one folder per pack id, plus `state.json`). It configures [UiSounds] for
 * the active pack and plays the active music pack's menu music while the UI is in front and no
 * game runs.
 */
object SoundPackManager {
    private const val STATE_FILE = "state.json"
    /**
     * Caps the bytes copied from the picked zip at 100 MiB (104,857,600 bytes).
     */
    private const val MAX_ZIP_BYTES = 100L * 1024 * 1024

    private lateinit var root: File
    private var contextHolder: Context? = null
    /**
     * Throws until `init` has stored the application context; `importZip`'s default argument and
     * `installFromStore` depend on it.
     */
    private val appContext: Context get() = contextHolder ?: error("SoundPackManager.init was not called")
    private var state = SoundState()
    private val _settings = MutableStateFlow(SoundSettings())

    val settings: StateFlow<SoundSettings> = _settings.asStateFlow()
    private val _packs = MutableStateFlow<List<InstalledSoundPack>>(emptyList())

    /** The installed packs (UI sounds and music), by name. */
    val packs: StateFlow<List<InstalledSoundPack>> = _packs.asStateFlow()

    /**
     * Set by `setGameRunning` and `setUiForeground`, and read together in `refreshMusic` to decide
     * whether menu music plays.
     */
    @Volatile private var gameRunning = false
    @Volatile private var uiForeground = false
    private var music: MediaPlayer? = null
    /**
     * The pack id the current `music` player was built for, so `refreshMusic` can tell a pack
     * change from a volume change.
     */
    private var musicKey: String? = null

    fun init(context: Context) {
        contextHolder = context.applicationContext
        root = File(context.filesDir, "sounds").apply { mkdirs() }
        // With no state file, `parse` receives null.
        state = SoundState.parse(File(root, STATE_FILE).takeIf { it.isFile }?.readText())
        _settings.value = state.settings
        // Applies the restored settings before the pack list is built.
        apply()
        listPacks()
    }

    fun setEnabled(enabled: Boolean) = update { copy(enabled = enabled) }

    fun setVolume(volume: Float) = update { copy(volume = SoundState.clampVolume(volume)) }

    fun setMusicEnabled(enabled: Boolean) = update { copy(musicEnabled = enabled) }

    fun setMusicVolume(volume: Float) = update { copy(musicVolume = SoundState.clampVolume(volume)) }

    /** Makes pack [id] the UI sounds; null goes back to no sounds. */
    fun setActivePack(id: String?) = update { copy(activePackId = id) }

    fun setActiveMusicPack(id: String?) = update { copy(activeMusicPackId = id) }

    /** Plays [sound] from the active pack even while UI sounds are off. */
    fun preview(sound: UiSound) = UiSounds.preview(sound)

    fun setGameRunning(running: Boolean) {
        gameRunning = running
        UiSounds.setSuspended(running)
        refreshMusic()
    }

    fun setUiForeground(foreground: Boolean) {
        uiForeground = foreground
        refreshMusic()
    }

    /** Installs the sound pack zip at [uri] (a pack.json and its audio) under its own id. */
    fun importZip(uri: Uri, context: Context = appContext): Result<InstalledSoundPack> = runCatching {
        // `nanoTime` gives each import its own work folder, which `finally` deletes whether the
        // import succeeds or fails.
        val work = File(root, ".tmp/${System.nanoTime()}").apply { mkdirs() }
        try {
            val zip = File(work, "pack.zip")
            val input = context.contentResolver.openInputStream(uri) ?: throw IOException("Can't read the zip")
            input.use { src ->
                zip.outputStream().use { dst ->
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        val n = src.read(buffer)
                        if (n < 0) break
                        total += n
                        // The check comes before the write, so the copied file never exceeds the
                        // cap. A stream one byte over 100 MiB fails on the read that crosses the
                        // limit.
                        if (total > MAX_ZIP_BYTES) throw IOException("The zip is larger than 100 MiB")
                        dst.write(buffer, 0, n)
                    }
                }
            }
            val packRoot = SoundPackFiles.unpack(zip, File(work, "unpacked"))
            val manifest = SoundPackFiles.validate(packRoot)
            val id = SoundPackFiles.packId(manifest.name)
            val dest = File(root, id)
            // A pack with the same id is replaced, not merged. When the rename fails, the folder
            // is copied instead.
            dest.deleteRecursively()
            if (!packRoot.renameTo(dest)) packRoot.copyRecursively(dest, overwrite = true)
            // Origins are keyed by pack id, so importing the same pack again overwrites its store
            // id and version.
            state = state.copy(origins = state.origins + (id to SoundPackOrigin(manifest.storeId, manifest.version)))
            save()
            apply()
            listPacks()
            installed(id, dest, manifest)
        } finally {
            work.deleteRecursively()
        }
    }

    /** Downloads a store pack and installs it as [importZip] does. */
    suspend fun installFromStore(theme: StoreTheme): Result<InstalledSoundPack> = withContext(Dispatchers.IO) {
        runCatching {
            val blob = theme.downloadBlobId ?: throw IOException("Pack ${theme.name} has no download")
            val zip = File(appContext.cacheDir, "sound-store-${System.nanoTime()}.zip")
            try {
                ThemeStoreClient.downloadBlob(blob, zip)
                // `getOrThrow` rethrows the import's failure into this `runCatching`. The
                // downloaded zip is deleted afterwards either way.
                importZip(Uri.fromFile(zip)).getOrThrow()
            } finally {
                zip.delete()
            }
        }
    }

    /** Removes pack [id]; if it was the active (or music) pack, none is active afterwards. */
    fun delete(id: String) {
        File(root, id).deleteRecursively()
        val s = state.settings
        // Clears either active id that matches the removed pack. This is written directly rather
        // than through `update`, because `origins` changes too.
        state = state.copy(
            origins = state.origins - id,
            settings = s.copy(
                activePackId = s.activePackId.takeIf { it != id },
                activeMusicPackId = s.activeMusicPackId.takeIf { it != id },
            ),
        )
        _settings.value = state.settings
        save()
        apply()
        listPacks()
    }

    private fun installed(id: String, dir: File, manifest: SoundPackManifest) = InstalledSoundPack(
        id = id,
        name = manifest.name,
        author = manifest.author,
        version = manifest.version,
        description = manifest.description,
        isMusic = manifest.music,
        soundCount = SteamSounds.soundCount(dir, manifest),
    )

    private fun listPacks() {
        // A null listing becomes empty. Hidden folders such as `.tmp` are skipped, and folders
        // whose manifest fails to load are dropped from the list.
        _packs.value = root.listFiles().orEmpty()
            .filter { it.isDirectory && !it.name.startsWith(".") }
            .mapNotNull { dir -> pack(dir.name)?.let { (d, manifest) -> installed(dir.name, d, manifest) } }
            .sortedBy { it.name.lowercase() }
    }

    /** One page of the theme store's audio packs matching [query]. */
    suspend fun storeList(query: String, page: Int): Result<List<StoreTheme>> = withContext(Dispatchers.IO) {
        runCatching { ThemeStoreClient.list(query, page, filter = "AUDIO") }
    }

    private fun update(change: SoundSettings.() -> SoundSettings) {
        // Order matters: memory first, then the flow, then the file, and only then the players
        // read the new settings.
        state = state.copy(settings = state.settings.change())
        _settings.value = state.settings
        save()
        apply()
    }

    private fun save() {
        File(root, STATE_FILE).writeText(state.toJson())
    }

    private fun pack(id: String?): Pair<File, SoundPackManifest>? {
        // A null id, a missing folder or a manifest that throws on load all give null, which
        // callers treat as "no pack".
        val dir = id?.let { File(root, it) }?.takeIf { it.isDirectory } ?: return null
        return runCatching { dir to SoundPackManifest.load(dir) }.getOrNull()
    }

    /** Pushes the settings to the UI sound player and the music. */
    private fun apply() {
        val s = state.settings
        val active = pack(s.activePackId)
        UiSounds.configure(s.activePackId, active?.first, active?.second, s.enabled, s.volume)
        refreshMusic()
    }

    /**
     * Runs on the object's lock, so releasing and creating the player never interleave between
     * callers.
     */
    @Synchronized
    private fun refreshMusic() {
        val s = state.settings
        // Music plays only while it is enabled, the UI is in front and no game runs. Otherwise any
        // player is released.
        val wanted = if (s.musicEnabled && uiForeground && !gameRunning) pack(s.activeMusicPackId) else null
        val track = wanted?.let { (dir, manifest) -> SteamSounds.menuMusic(dir, manifest) }
        if (track == null) {
            music?.release()
            music = null
            musicKey = null
            return
        }
        val volume = SoundState.clampVolume(s.musicVolume)
        // A player is rebuilt only when the pack changed or none exists. A volume-only change
        // keeps the current track playing and just reaches `setVolume` below.
        if (musicKey != s.activeMusicPackId || music == null) {
            music?.release()
            music = try {
                MediaPlayer().apply {
                    setDataSource(track.path)
                    isLooping = true
                    prepare()
                    start()
                }
            } catch (e: Exception) {
                Timber.w(e, "Menu music not played: %s", track)
                null
            }
            // Recorded even when the player failed to start. `music` stays null, so the next
            // refresh tries again.
            musicKey = s.activeMusicPackId
        }
        music?.setVolume(volume, volume)
    }
}
