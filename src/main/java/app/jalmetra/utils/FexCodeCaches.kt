package app.jalmetra.utils

import android.content.Context
import android.os.SystemClock
import android.system.Os
import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.events.AndroidEvent
import com.winlator.container.Container
import com.winlator.container.ContainerOverlay
import com.winlator.contents.ContentsManager
import com.winlator.core.ProcessHelper
import com.winlator.core.envvars.EnvVars
import com.winlator.fexcore.FEXCoreManager
import com.winlator.fexcore.FEXCorePresetManager
import com.winlator.xenvironment.components.BionicProgramLauncherComponent
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import timber.log.Timber

/**
 * Builds FEX code caches for a container from the code maps its sessions record.
 *
 * Each session's code maps are linked into the container's `jalmetra/inbox/`,
 * then merged into one map per loaded image under `jalmetra/maps/`. Images with
 * enough new blocks are compiled with FEX's offline compiler inside the
 * container's own wineprefix, either in the background after a session or right
 * before a launch. The caches land in
 * `.wine/drive_c/users/xuser/AppData/Local/fex-emu/cache` and are kept under a
 * 512 MB cap.
 */
object FexCodeCaches {

    private const val TAG = "FexCodeCache"
    private const val FEX_DIR = ".wine/drive_c/users/xuser/AppData/Local/fex-emu"
    private const val CACHE_SUFFIX = "-0000000000000000"
    private const val STATE_FILE = ".jalmetra/fex-codecache.json"
    // Files older builds left in the container; deleted before each compile.
    private val HOSTED_LEFTOVERS = listOf(
        ".jalmetra/fex-cache-installed.json",
        ".jalmetra/fex-image-hashes.json",
    )
    /**
     * The work dir as the prefix sees it: C: is drive_c, so this is the same directory workDir()
     * names on the host side.
     */
    private const val WIN_WORK_DIR = "C:\\users\\xuser\\AppData\\Local\\fex-emu\\jalmetra"
    /**
     * 600,000 ms, the 10-minute limit the compile log names.
     */
    private const val COMPILE_TIMEOUT_MS = 10 * 60 * 1000L
    private const val WINE_EXIT_WAIT_MS = 15_000L
    private const val STORAGE_CAP_BYTES = 512L * 1024 * 1024 // caches above it are evicted
    private const val LOG_TAIL_LINES = 12

    // How often the compile loop checks for a stop request and progress.
    private const val POLL_MS = 250L

    // A cached image is compiled again once its map grew by this share of the
    // blocks its cache was built from.
    private const val REBUILD_GROWTH_PERCENT = 10

    // Images not loaded in 60 days are dropped along with their maps and caches.
    private const val STALE_IMAGE_MS = 60L * 24 * 3600 * 1000

    // How many code maps the inbox keeps (the oldest beyond it are dropped), and
    // the largest code map file that is read.
    private const val MAX_INBOX_FILES = 20
    private const val MAX_MAP_BYTES = 8L * 1024 * 1024

    // How long a stop waits for the running compile to end.
    private const val STOP_WAIT_MS = 5_000L

    // FEX options that go into the compile config and the build id, keyed by
    // their environment variable name.
    private val CODEGEN_OPTIONS: Map<String, String> = listOf(
        "Multiblock", "MaxInst",
        "HostFeatures", "SmallTSCScale", "HideHybrid", "SoftwareRNG",
        "CPUFeatureRegisters", "DisableL2Cache", "DynamicL1Cache", "SMCChecks",
        "TSOEnabled", "VectorTSOEnabled", "MemcpySetTSOEnabled", "HalfBarrierTSOEnabled",
        "StrictInProcessSplitLocks", "KernelUnalignedAtomicBackpatching",
        "VolatileMetadata", "ExtendedVolatileMetadata", "X87ReducedPrecision",
        "HideHypervisorBit", "MonoHacks", "ForceSVEWidth",
    ).associateBy { "FEX_" + it.uppercase(Locale.ROOT) }

    /**
     * With SupervisorJob, one failed compile does not cancel the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()

    // These four fields are guarded by [lock].
    private var job: Job? = null

    // Whether [job] is a pre-launch build (that is what a new session does not stop).
    private var jobBeforeLaunch = false
    /**
     * The job the first stop request was made for, and when the wait for it ends. Together they
     * keep one deadline per job.
     */
    private var stoppedJob: Job? = null
    private var stopDeadline = 0L
    @Volatile private var stopReason: String? = null // why the running compile is being stopped, or null

    /**
     * The launcher of the latest guest start; [endSession] hands it out once for
     * the container it runs.
     */
    @Volatile private var sessionLauncher: BionicProgramLauncherComponent? = null

    /** The launcher whose game start may build caches; set by [onGuestStarting]. */
    @Volatile private var captureLauncher: BionicProgramLauncherComponent? = null

    /**
     * Called as a guest starts. Stops a running after-session compile and records the launcher for
     * endSession. For a game start in a container that supports code maps, it brings the caches in
     * line with the current build and setting, then arms capture. Failures are logged.
     */
    @JvmStatic
    fun onGuestStarting(context: Context, contentsManager: ContentsManager,
                        launcher: BionicProgramLauncherComponent, gameStart: Boolean) {
        try {
            // A running after-session compile must not overlap the launch.
            stopForLaunch("a game is starting")
            // Recorded for every guest start, game or not, so endSession can hand it out after the
            // session.
            synchronized(lock) { sessionLauncher = launcher }
            // Cleared first so that onGuestReady and buildBeforeLaunch accept no launcher after a
            // non-game start, an unsupported container or a failed check.
            captureLauncher = null
            if (!gameStart) return
            val container = launcher.container ?: return
            if (!FexCodeMaps.supportsCodeMaps(context, contentsManager, container)) return
            val state = readState(container)
            // With caches on, only caches from another FEX build or codegen setting go; with them
            // off, all caches go. Either way the state is saved only when it changed.
            if (PrefManager.fexCodeCacheUseEnabled) {
                // A changed FEX build or codegen setting invalidates the caches.
                if (invalidateIfBuildChanged(container, state, buildId(context, container, launcher))) {
                    writeState(container, state)
                }
            } else if (deleteCachesWhileOff(container, state)) {
                writeState(container, state)
            }
            // Only this makes buildBeforeLaunch and onGuestReady act for this launch.
            if (PrefManager.fexCodeMapUploadEnabled) captureLauncher = launcher
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "Code cache check before launch failed")
        }
    }

    /**
     * Logs the code caches the container holds when the guest is ready, with
     * their total size.
     */
    @JvmStatic
    fun onGuestReady(launcher: BionicProgramLauncherComponent) {
        try {
            if (launcher !== captureLauncher) return
            val container = launcher.container ?: return
            val caches = cacheDir(container).listFiles { f -> f.isFile }.orEmpty()
            if (caches.isEmpty()) {
                Timber.tag(TAG).i("Launch with no code caches for ${container.id}")
                return
            }
            val bytes = caches.sumOf { it.length() }
            Timber.tag(TAG).i(
                "Launch with ${caches.size} code caches (${mb(bytes)}) for ${container.id}: " +
                    caches.joinToString { "${it.name} (${it.length()} B)" },
            )
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "Code cache listing before launch failed")
        }
    }

    /**
     * Asks a running after-session compile to stop and waits for it to end, up to
     * [STOP_WAIT_MS] from the first stop request for that compile. A no-op while
     * no compile runs or while a pre-launch build runs.
     */
    @JvmStatic
    fun stopForLaunch(reason: String) {
        try {
            // The deadline is fixed at the first stop request for a given job, so repeated calls
            // share one STOP_WAIT_MS window instead of each waiting anew. A call after it has
            // passed does not wait at all.
            val (running, deadline) = synchronized(lock) {
                // Since synchronized is inline, these returns leave stopForLaunch itself.
                val current = job ?: return
                if (!current.isActive || jobBeforeLaunch) return
                if (stoppedJob !== current) {
                    stoppedJob = current
                    stopDeadline = SystemClock.elapsedRealtime() + STOP_WAIT_MS
                }
                current to stopDeadline
            }
            // Set outside the lock. Only afterSessionMode reads it, so a pre-launch build never
            // sees it.
            stopReason = reason
            Timber.tag(TAG).i("Stopping the code cache compile: $reason")
            val wait = deadline - SystemClock.elapsedRealtime()
            val settled = if (wait > 0) runBlocking { withTimeoutOrNull(wait) { running.join() } } else null
            if (settled == null) {
                Timber.tag(TAG).w("Code cache compile still running ${STOP_WAIT_MS} ms after the stop")
            }
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "Could not stop the code cache compile")
        }
    }

    /**
     * Claims the launcher [afterSession] needs for [container], provided it is the
     * container's running session.
     */
    fun endSession(container: Container): BionicProgramLauncherComponent? = synchronized(lock) {
        // A launcher for another container stays in place. A matching one is cleared, so it is
        // handed out once.
        val launcher = sessionLauncher ?: return@synchronized null
        if (launcher.container?.id != container.id) return@synchronized null
        sessionLauncher = null
        launcher
    }

    /**
     * The after-session compile stops on stopReason and reports no progress.
     */
    private val afterSessionMode = Mode(
        beforeLaunch = false,
        stopRequested = { stopReason },
        onProgress = { _, _ -> },
    )

    /**
     * Runs after a session is over: links its code maps into the container's
     * inbox and starts the background compile. Runs only while FEX code caches
     * are turned on. Best-effort: failures are logged, never surfaced.
     */
    fun afterSession(context: Context, container: Container, launcher: BionicProgramLauncherComponent?) {
        try {
            if (!PrefManager.fexCodeCacheUseEnabled) return
            if (!FexCodeMaps.captureEnabled(context, container)) {
                Timber.tag(TAG).i(
                    "Skip compile for ${container.id}: FEX code map recording is off or " +
                        "the FEX pack has no offline compiler",
                )
                return
            }
            linkSessionMaps(container)
            synchronized(lock) {
                if (job?.isActive == true) {
                    Timber.tag(TAG).i("Skip compile for ${container.id}: another compile is running; the maps wait in the inbox")
                    return
                }
                // Cleared so a stop meant for an earlier compile does not end this one at its
                // first check.
                stopReason = null
                // false lets stopForLaunch stop this compile when the next game starts.
                jobBeforeLaunch = false
                job = scope.launch { compileCodeCacheAfterSession(context, container, launcher) }
            }
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "Code cache step after the session failed")
        }
    }

    /**
     * Links the session's code maps into the container's inbox, where the merges
     * pick them up, and drops the oldest inbox files beyond [MAX_INBOX_FILES].
     */
    private fun linkSessionMaps(container: Container) {
        val maps = FexCodeMaps.codeMapDir(container).listFiles { f -> f.isFile && f.name.endsWith(".bin") }.orEmpty()
        if (maps.isEmpty()) {
            Timber.tag(TAG).i("No code maps from this session")
            return
        }
        val inbox = inboxDir(container).also { it.mkdirs() }
        var linked = 0
        for (map in maps) {
            val dest = File(inbox, map.name)
            // A name already in the inbox is neither replaced nor counted as kept.
            if (dest.exists()) continue
            try {
                // A hard link shares the session file's data, so keeping a map takes no extra
                // space.
                Os.link(map.path, dest.path)
            } catch (e: Exception) {
                // Hard link refused: fall back to a copy.
                try {
                    map.copyTo(dest, overwrite = true)
                } catch (e2: Exception) {
                    Timber.tag(TAG).w(e2, "Could not keep code map ${map.name}")
                    continue
                }
            }
            linked++
        }
        // Newest first, so the drop keeps the 20 most recent. With 23 files the 3 oldest are
        // deleted, whether linked now or left from earlier sessions.
        inbox.listFiles { f -> f.isFile }.orEmpty()
            .sortedByDescending { it.lastModified() }
            .drop(MAX_INBOX_FILES)
            .forEach { old ->
                Timber.tag(TAG).w("Dropping code map ${old.name} from the inbox: more than 20 waiting")
                old.delete()
            }
        Timber.tag(TAG).i("Kept $linked of ${maps.size} code maps from this session for the compile")
    }

    // The background compile started by [afterSession].
    internal suspend fun compileAfterSession(
        context: Context,
        container: Container,
        launcher: BionicProgramLauncherComponent?,
    ) {
        val state = readState(container)
        mergeAndPrune(container, state)
        // The merge runs before this check, so the session's maps are folded in and the inbox
        // emptied even with caches off.
        if (!PrefManager.fexCodeCacheUseEnabled) return skip(container, "FEX code caches are off; the maps are kept for a later build")
        // Without this session's launcher no Wine command can be run.
        if (launcher == null) return skip(container, "no launcher from this session")
        compile(context, container, launcher, state, afterSessionMode)
    }

    /**
     * Launch-time build: called on the launch thread right before the guest
     * starts. If the container has images to compile, builds them while showing
     * progress on the booting splash; the player can skip it and a cancelled
     * launch stops it. Best-effort: failures are logged, the launch always
     * proceeds.
     */
    @JvmStatic
    fun buildBeforeLaunch(context: Context, launcher: BionicProgramLauncherComponent, isCancelled: () -> Boolean) {
        if (launcher !== captureLauncher) return
        if (!PrefManager.fexCodeCacheUseEnabled) return
        val container = launcher.container ?: return
        val skipped = AtomicBoolean(false)
        val started = SystemClock.elapsedRealtime()
        try {
            // With an empty inbox the saved state alone decides whether anything
            // is to be built.
            val inbox = inboxDir(container).listFiles { f -> f.isFile && f.name.endsWith(".bin") }.orEmpty()
            // Checked on the launch thread so the coroutine and its join are skipped when nothing
            // is to be built. A non-empty inbox always starts the build, since its maps can change
            // the selection.
            if (inbox.isEmpty()) {
                val selection = selectImages(container, readState(container), log = false)
                if (withCompiler(container, selection.images, log = false).isEmpty()) {
                    nothingToBuild(container, selection)
                    return
                }
            }
            val mode = Mode(
                beforeLaunch = true,
                stopRequested = {
                    when {
                        skipped.get() -> "skipped by the player"
                        isCancelled() -> "the launch was cancelled"
                        else -> null
                    }
                },
                onProgress = { cur, total -> showProgress(context, minOf(cur + 1, total), total) },
            )
            // A compile from the last session that is still running is left alone.
            val running = synchronized(lock) {
                if (job?.isActive == true) return@synchronized null
                jobBeforeLaunch = true
                scope.launch {
                    try {
                        buildForLaunch(context, container, launcher, mode, skipped, started)
                    } catch (e: Exception) {
                        Timber.tag(TAG).w(e, "Pre-launch build for ${container.id} failed")
                    }
                }.also { job = it }
            }
            if (running == null) {
                Timber.tag(TAG).i("Skip pre-launch build for ${container.id}: the compile from the last session is still running")
                return
            }
            // withdraw in the finally block also runs after the early returns above.
            LaunchSkip.offer(skipped) { skipped.set(true) }
            // The launch waits until the build ends.
            runBlocking { running.join() }
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "Pre-launch build for ${container.id} failed")
        } finally {
            LaunchSkip.withdraw(skipped)
        }
    }

    /**
     * Body of the pre-launch coroutine: merges the inbox, picks the images, compiles them and logs
     * how the run ended.
     */
    private suspend fun buildForLaunch(
        context: Context,
        container: Container,
        launcher: BionicProgramLauncherComponent,
        mode: Mode,
        skipped: AtomicBoolean,
        started: Long,
    ) {
        val state = readState(container)
        mergeAndPrune(container, state)
        val selection = selectImages(container, state, log = false)
        val batch = withCompiler(container, selection.images, log = false)
        if (batch.isEmpty()) {
            nothingToBuild(container, selection)
            return
        }
        // The blocks a build will add. Take 1200 blocks with builtBlocks 1000: with the cache file
        // present that is 200, and without it all 1200 count.
        val newBlocks = batch.sumOf { (_, e) ->
            val built = if (File(cacheDir(container), e.optString("cacheName")).isFile) e.optInt("builtBlocks", 0) else 0
            (e.optInt("blocks") - built).coerceAtLeast(0)
        }
        Timber.tag(TAG).i("Pre-launch build for ${container.id}: ${batch.size} images, $newBlocks new blocks")
        // compile reports progress only once an image has finished, so 1 of N is shown up front.
        showProgress(context, 1, batch.size)
        val outcome = compile(context, container, launcher, state, mode)
        val elapsed = (SystemClock.elapsedRealtime() - started) / 1000.0
        // A null outcome means compile stopped before starting; the totals then come from the
        // batch.
        val done = outcome?.produced ?: 0
        val total = outcome?.images ?: batch.size
        when {
            outcome != null && outcome.ended == null ->
                Timber.tag(TAG).i(String.format(Locale.ROOT, "Pre-launch build finished in %.1f s", elapsed))
            skipped.get() ->
                Timber.tag(TAG).i(String.format(Locale.ROOT, "Pre-launch build skipped by the player after %.1f s: %d of %d images done", elapsed, done, total))
            else ->
                Timber.tag(TAG).i(String.format(Locale.ROOT, "Pre-launch build ended early after %.1f s (%s): %d of %d images done", elapsed, outcome?.ended ?: (mode.stopRequested() ?: "not started"), done, total))
        }
    }

    // Says why nothing is built, so a quiet skip with blocks pending stays
    // diagnosable.
    private fun nothingToBuild(container: Container, selection: Selection) {
        val waiting = if (selection.waitingBlocks > 0) {
            " (${selection.waitingBlocks} new blocks below the rebuild threshold)"
        } else {
            ""
        }
        Timber.tag(TAG).i("Nothing to build for ${container.id}$waiting")
    }

    // Shows the build progress as the booting splash text.
    private fun showProgress(context: Context, cur: Int, total: Int) {
        PluviaApp.events.emit(
            AndroidEvent.SetBootingSplashText(context.getString(R.string.fex_code_cache_building, cur, total)),
        )
    }

    /**
     * The merge runs before the prune so images seen in the inbox get a fresh lastSeen and survive
     * it. The state is written once for both.
     */
    private fun mergeAndPrune(container: Container, state: JSONObject) {
        mergeInbox(container, state)
        pruneStaleImages(container, state)
        writeState(container, state)
    }

    private fun skip(container: Container, reason: String) {
        Timber.tag(TAG).i("Skip compile for ${container.id}: $reason")
    }

    // MAP MERGING — the inbox's code maps are merged into one growing map per
    // loaded image under jalmetra/maps/<fileId>.bin, each keeping the image's
    // first-seen library record. Images under C:\windows\ are left out. Consumed
    // inbox files are deleted.
    private fun mergeInbox(container: Container, state: JSONObject) {
        // Oldest first, so getOrPut below keeps the library record of the earliest map that names
        // each image.
        val files = inboxDir(container)
            .listFiles { f -> f.isFile && f.name.endsWith(".bin") }
            .orEmpty()
            .sortedBy { it.lastModified() }
        if (files.isEmpty()) return

        // fileId -> (first-seen record, offsets) across all inbox files.
        val session = HashMap<Long, SessionImage>()
        var dropped = 0
        for (file in files) {
            try {
                // Checked before readBytes, so an oversized file is never loaded into memory.
                if (file.length() > MAX_MAP_BYTES) {
                    Timber.tag(TAG).w("Ignoring unreadable code map ${file.name} (${file.length()} B)")
                    continue
                }
                val info = FexCodeMaps.readInfo(file) ?: run {
                    Timber.tag(TAG).w("Ignoring unreadable code map ${file.name} (${file.length()} B)")
                    continue
                }
                // A game with its own FEX app config is left out of the merged maps.
                if (FEXCoreManager.findAppConfigExeName(info.mainExe) != null) {
                    Timber.tag(TAG).i("Ignoring code map ${file.name}: ${info.mainExe} runs with its own FEX config")
                    continue
                }
                // Kept per file: a block's file id is matched only to a library record in the same
                // map file.
                val libs = HashMap<Long, ByteArray>()
                val offs = HashMap<Long, Offsets>()
                FexCodeMaps.forEachRecord(file.readBytes()) { fileId, blockOffset, record ->
                    if (fileId != -1L) {
                        offs.getOrPut(fileId) { Offsets() }.add(blockOffset)
                    } else if (blockOffset == -1) {
                        // A library record: its file id sits at byte 12.
                        libs[ByteBuffer.wrap(record, 12, 8).order(ByteOrder.LITTLE_ENDIAN).long] = record
                    }
                }
                for ((fileId, record) in libs) {
                    // A library with no blocks in this file adds nothing. Blocks whose library
                    // record is not in the file are dropped.
                    val offsets = offs[fileId] ?: continue
                    val path = recordPath(record)
                    if (isWineBuiltin(path)) {
                        dropped++
                        continue
                    }
                    val image = session.getOrPut(fileId) { SessionImage(record, path, info.bitness) }
                    // Reads only up to size, since values holds unused capacity past it.
                    for (i in 0 until offsets.size) image.offsets.add(offsets.values[i])
                }
            } catch (e: Exception) {
                Timber.tag(TAG).w(e, "Could not read code map ${file.name}")
            }
        }

        addSentBlocks(container, session)

        val images = imagesOf(state)
        val now = System.currentTimeMillis()
        mapsDir(container).mkdirs()
        for ((fileId, image) in session) {
            val key = fileIdHex(fileId)
            val mapFile = File(mapsDir(container), "$key.bin")
            // existing is sorted and distinct and all of it goes into combined, so sorted.size is
            // never below existing.size.
            val existing = readMapBlocks(mapFile, fileId)
            val combined = Offsets().apply {
                for (o in existing) add(o)
                for (i in 0 until image.offsets.size) add(image.offsets.values[i])
            }
            val sorted = combined.sortedDistinct()
            val entry = images.optJSONObject(key) ?: JSONObject().also { images.put(key, it) }
            entry.put("path", image.path)
                .put("name", imageName(image.path))
                .put("bits", image.bits)
                .put("lastSeen", now)
            // The map file is rewritten only when it gains blocks.
            if (sorted.size > existing.size || !mapFile.isFile) {
                writeMap(mapFile, fileId, image.record, sorted)
                Timber.tag(TAG).i(
                    "Merged ${imageName(image.path)} ($key, ${image.bits}-bit): " +
                        "+${sorted.size - existing.size} new blocks, ${sorted.size} total",
                )
            }
            // Set on every merge, even without a rewrite, to the merged distinct count that
            // selectImages compares.
            entry.put("blocks", sorted.size)
        }

        // Every listed file is deleted, including the oversized, unreadable and skipped ones, so
        // none is read again.
        files.forEach { it.delete() }
        Timber.tag(TAG).i(
            "Merged ${files.size} code maps: ${session.size} images, " +
                "$dropped Wine builtin images left out",
        )
    }

    // Adds the blocks listed in the uploaded-block ledger (12-byte records of file
    // id and block offset) to the images seen in this session; a torn final
    // record is ignored.
    private fun addSentBlocks(container: Container, images: Map<Long, SessionImage>) {
        val sent = FexCodeMaps.sentBlocksFile(container)
        if (images.isEmpty() || !sent.isFile) return
        try {
            val buf = ByteBuffer.wrap(sent.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            // Each record is an 8-byte file id and a 4-byte offset: a 30-byte ledger yields 2
            // records and leaves 6 bytes unread.
            while (buf.remaining() >= 12) {
                val fileId = buf.getLong()
                val offset = buf.getInt()
                // Ids not seen in this session's maps are skipped.
                images[fileId]?.offsets?.add(offset)
            }
        } catch (e: Throwable) {
            Timber.tag(TAG).w(e, "Could not read the uploaded-block ledger")
        }
    }

    // The image path of a library record: NUL-terminated UTF-8 from byte 20.
    private fun recordPath(record: ByteArray): String {
        var end = 20
        // Stops at the first NUL or at the end of the record, whichever comes first.
        while (end < record.size && record[end] != 0.toByte()) end++
        return String(record, 20, end - 20, Charsets.UTF_8)
    }

    // Wine builtins load from the C:\windows\ tree.
    private fun isWineBuiltin(path: String) = path.lowercase(Locale.ROOT).contains(":\\windows\\")

    /**
     * Both separators are handled: "C:\games\app/run.exe" gives "run.exe".
     */
    private fun imageName(path: String) = path.substringAfterLast('\\').substringAfterLast('/')

    // Offset lists per image with amortized appends.
    private class Offsets {
        var values = IntArray(1024)
        var size = 0
        fun add(value: Int) {
            // The array doubles when full: the 1025th add grows it to 2048.
            if (size == values.size) values = values.copyOf(size * 2)
            values[size++] = value
        }

        // Sorted ascending, deduplicated.
        fun sortedDistinct(): IntArray {
            val sorted = values.copyOf(size)
            sorted.sort()
            // distinct starts at 1, which only holds when there is a first element.
            if (sorted.isEmpty()) return sorted
            var distinct = 1
            for (i in 1 until sorted.size) {
                // Compacts in place: [3, 3, 5, 7, 7] leaves [3, 5, 7] in the first 3 slots.
                if (sorted[i] != sorted[distinct - 1]) sorted[distinct++] = sorted[i]
            }
            return sorted.copyOf(distinct)
        }
    }

    // One image seen in the inbox's code maps.
    private class SessionImage(val record: ByteArray, val path: String, val bits: Int) {
        val offsets = Offsets()
    }

    /**
     * Sixteen zero-padded lowercase hex digits: file id 255 gives "00000000000000ff". These
     * strings key the state's images and name the map files.
     */
    private fun fileIdHex(fileId: Long) = "%016x".format(fileId)

    // Reads the block offsets the merged map file holds for one image.
    private fun readMapBlocks(file: File, fileId: Long): IntArray {
        // A missing map counts as no blocks, so the caller writes it.
        if (!file.isFile) return IntArray(0)
        val offsets = Offsets()
        FexCodeMaps.forEachRecord(file.readBytes()) { id, blockOffset, _ ->
            if (id == fileId) offsets.add(blockOffset)
        }
        return offsets.sortedDistinct()
    }

    /**
     * Map layout: the library record, then one 12-byte little-endian record per offset (an 8-byte
     * file id and a 4-byte offset). A 100-byte record with 3 offsets makes 136 bytes.
     */
    private fun writeMap(file: File, fileId: Long, record: ByteArray, offsets: IntArray) {
        val buf = ByteBuffer.allocate(record.size + offsets.size * 12).order(ByteOrder.LITTLE_ENDIAN)
        buf.put(record)
        for (offset in offsets) buf.putLong(fileId).putInt(offset)
        // Written beside the target and renamed over it, so the map is replaced whole or not at
        // all. After a failed rename the temp file is removed and the exception ends the merge.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeBytes(buf.array())
        if (!tmp.renameTo(file)) {
            tmp.delete()
            throw IllegalStateException("cannot move ${tmp.path} into place")
        }
    }

    // Drops images not loaded within 60 days — their map file, their cache by the
    // cacheName link, and their state entry.
    private fun pruneStaleImages(container: Container, state: JSONObject) {
        val images = imagesOf(state)
        // An entry with no lastSeen reads as 0 and is always dropped.
        val cutoff = System.currentTimeMillis() - STALE_IMAGE_MS
        // The keys are copied first because entries are removed inside the loop.
        val keys = images.keys().asSequence().toList()
        for (key in keys) {
            val entry = images.getJSONObject(key)
            if (entry.optLong("lastSeen") >= cutoff) continue
            File(mapsDir(container), "$key.bin").delete()
            if (entry.optString("cacheName").isNotEmpty()) {
                File(cacheDir(container), entry.getString("cacheName")).delete()
            }
            images.remove(key)
            Timber.tag(TAG).i("Dropped ${entry.optString("name")} ($key): not loaded for 60 days");
        }
    }

    // THE GENERATOR — runs the offline compiler inside the container's own
    // wineprefix, one generate call per image, with FEX's code caching enabled in
    // the compile config. Returns null when the compile did not start.
    private suspend fun compile(
        context: Context,
        container: Container,
        launcher: BionicProgramLauncherComponent,
        state: JSONObject,
        mode: Mode,
    ): Outcome? {
        // Logs through the outer skip and returns the null Outcome that means "not started".
        fun skip(reason: String): Outcome? {
            skip(container, reason)
            return null
        }

        mode.stopRequested()?.let { return skip(it) }
        if (!PrefManager.fexCodeCacheUseEnabled) return skip("FEX code caches are off")
        // Only an after-session compile checks for an active game session.
        if (!mode.beforeLaunch && PluviaApp.xEnvironment != null) return skip("a game session is active")
        // waitForWineToExit logs its own skip.
        if (!waitForWineToExit(container, mode.stopRequested)) return null
        // Checked again because the wait can last up to WINE_EXIT_WAIT_MS.
        mode.stopRequested()?.let { return skip(it) }

        // Re-checked here: the settings may have changed since the launch.
        val (build, config) = buildOf(context, container, launcher)
        // Its result is not needed, since the state is written below either way.
        invalidateIfBuildChanged(container, state, build)

        HOSTED_LEFTOVERS.forEach { File(container.rootDir, it).delete() }

        val images = withCompiler(container, selectImages(container, state).images, log = true)
        // Saved before the run, so the merges, any invalidation and the selection's state persist
        // even when nothing is compiled.
        writeState(container, state)
        if (images.isEmpty()) return skip("nothing new to compile")

        // Fresh per-run dirs: the progress count and the cache scan read only this
        // run's files.
        val work = workDir(container)
        val staging = stagingDir(container)
        val logs = logsDir(container)
        // Creating staging also creates the work dir that Config.json and compile.bat are written
        // to.
        listOf(staging, logs).forEach { dir ->
            dir.mkdirs()
            dir.listFiles()?.forEach { it.delete() }
        }

        // FEX_APP_CONFIG_LOCATION below points at this directory. The config holds the build id's
        // codegen options, with code caching turned on.
        File(work, "Config.json").writeText(JSONObject().put(
            "Config",
            JSONObject(config).put("EnableCodeCachingWIP", "1").put("SilentLog", "0"),
        ).toString())

        val batch = buildString {
            appendLine("@echo off")
            for ((fileId, image) in images) {
                val bits = image.optInt("bits")
                appendLine(
                    "C:\\windows\\system32\\FEXOfflineCompiler$bits.exe generate --fileid $fileId --outdir " +
                        "$WIN_WORK_DIR\\staging/ $WIN_WORK_DIR\\maps\\$fileId.bin > " +
                        "$WIN_WORK_DIR\\logs\\$fileId.out.txt 2> $WIN_WORK_DIR\\logs\\$fileId.err.txt",
                )
                // Each finished image leaves an exit file. The poll loop counts these for
                // progress, and after the run a missing one means the run never got to that image.
                appendLine("echo %ERRORLEVEL% > $WIN_WORK_DIR\\logs\\$fileId.exit.txt")
            }
        }
        // cmd reads the batch with CRLF line endings.
        File(work, "compile.bat").writeText(batch.replace("\n", "\r\n"))

        Timber.tag(TAG).i(
            "Compile started for ${container.id}, FEX ${container.getFEXCoreVersion()}, config $config: ${images.size} images: " +
                images.joinToString { (fileId, image) ->
                    "${image.optString("name")} ($fileId, ${image.optInt("blocks")} blocks, ${image.optInt("bits")}-bit)"
                },
        )
        val started = SystemClock.elapsedRealtime()
        val launchEnv = EnvVars().apply {
            put("WINEPREFIX", ContainerOverlay.canonicalHostPath(File(container.rootDir, ".wine")))
            put("FEX_APP_CONFIG_LOCATION", "$WIN_WORK_DIR\\")
            put("WINEDEBUG", "+err")
        }
        val override = arrayOf("FEX_ENABLECODECACHINGWIP")
        // Run async so the loop below can poll for stops and progress while Wine runs.
        val proc = scope.async {
            launcher.execShellCommand("wine cmd /c $WIN_WORK_DIR\\compile.bat", true, launchEnv, *override)
        }
        var stop: String? = null // why this run is being ended early
        var reported = 0
        while (proc.isActive) {
            mode.stopRequested()?.let { stop = "stopped: $it" }
            // A stop request takes precedence over the timeout; either one ends the loop.
            if (stop == null && SystemClock.elapsedRealtime() - started > COMPILE_TIMEOUT_MS) stop = "hit the 10-minute limit"
            if (stop != null) break
            if (mode.beforeLaunch) {
                val finished = logs.list().orEmpty().count { it.endsWith(".exit.txt") }
                // The final count is never reported from here, so progress stops one short of
                // total.
                if (finished != reported && finished < images.size) {
                    reported = finished
                    mode.onProgress(finished, images.size)
                }
            }
            // Waits at most POLL_MS for the process, so stops and progress are checked about four
            // times a second.
            withTimeoutOrNull(POLL_MS) { proc.join() }
        }
        stop?.let { Timber.tag(TAG).w("Compile for ${container.id} $it; killing its Wine processes") }
        // After an early stop, and always before a launch, the prefix's Wine
        // processes are killed before the launch goes on.
        if (stop != null || mode.beforeLaunch) {
            try {
                launcher.execShellCommand("wineserver -k", true, launchEnv, *override)
            } catch (e: Throwable) {
                Timber.tag(TAG).w(e, "wineserver -k after the compile failed")
            }
            // Gives the compile command up to 5 s to return after wineserver -k.
            withTimeoutOrNull(5_000) { proc.join() }
        }
        // A cancelled or unfinished call gives no output, and a failed one gives "".
        if (proc.isCompleted && !proc.isCancelled) {
            val out = runCatching { proc.await() }.getOrDefault("")
            if (out.isNotBlank()) Timber.tag(TAG).i("Wine output:\n${tail(out)}")
        }

        val cacheTarget = cacheDir(container).also { it.mkdirs() }
        var produced = 0
        var bytesWritten = 0L
        var failed = 0
        for ((fileId, image) in images) {
            val name = image.optString("name")
            val blocks = image.optInt("blocks")
            // Staging names end in "-<fileId>-0000000000000000": for the key "00000000000000ff"
            // the match is a name ending "-00000000000000ff-0000000000000000".
            val cache = staging.listFiles { f -> f.isFile && f.name.endsWith("-$fileId$CACHE_SUFFIX") }?.firstOrNull()
            val exit = File(logs, "$fileId.exit.txt").takeIf { it.isFile }?.readText()?.trim()
            // A cache is kept when it is non-empty and its exit code is 0 or missing. A missing
            // code can come from a run that ended after the cache was written but before the exit
            // file was.
            if (cache != null && cache.length() > 0 && (exit == null || exit == "0")) {
                val finalFile = File(cacheTarget, cache.name)
                if (cache.renameTo(finalFile)) {
                    // builtBlocks is the count selectImages measures growth against.
                    image.put("builtBlocks", blocks)
                        .put("cacheName", finalFile.name)
                        .put("cacheSize", finalFile.length())
                    // On success the failure and eviction marks are cleared, so the image counts
                    // as built.
                    image.remove("failedBlocks")
                    image.remove("evictedAtBlocks")
                    produced++
                    bytesWritten += finalFile.length()
                    Timber.tag(TAG).i("Cache ${finalFile.name}: ${finalFile.length()} B from $blocks blocks")
                } else {
                    Timber.tag(TAG).w("Could not move ${cache.name} into ${cacheTarget.path}")
                }
            } else if (exit != null) {
                // The next runs skip it until its map grows. An early stop leaves
                // images without an exit code untouched instead.
                failed++
                image.put("failedBlocks", blocks)
                val detail = tail(listOf("out", "err").joinToString("\n") {
                    File(logs, "$fileId.$it.txt").takeIf { f -> f.isFile }?.readText().orEmpty()
                })
                Timber.tag(TAG).w("Compile of $name ($fileId) failed (exit $exit):\n$detail")
            } else {
                Timber.tag(TAG).i("Not compiled: $name ($fileId); the run ended before it")
            }
        }

        // Leftover staging files are disposable.
        staging.listFiles()?.forEach { it.delete() }
        // The cap is applied after the new caches are in place, so a cache just written can be
        // evicted too.
        val totalBytes = enforceCap(container, state)
        writeState(container, state)
        Timber.tag(TAG).i(
            String.format(
                Locale.ROOT,
                "Compile finished for ${container.id} in %.1f s%s: %d caches written (%s), %d failed; container caches now %s",
                (SystemClock.elapsedRealtime() - started) / 1000.0,
                stop?.let { " ($it)" }.orEmpty(),
                produced, mb(bytesWritten), failed, mb(totalBytes),
            ),
        )
        return Outcome(images = images.size, produced = produced, ended = stop)
    }

    /**
     * Waits until no Wine process runs, up to [WINE_EXIT_WAIT_MS]. A stop request
     * or the wait limit skips the compile.
     */
    private suspend fun waitForWineToExit(container: Container, stopRequested: () -> String?): Boolean {
        // Rechecks every 500 ms, about 30 times within the 15 s limit.
        val deadline = SystemClock.elapsedRealtime() + WINE_EXIT_WAIT_MS
        while (true) {
            val running = ProcessHelper.listRunningWineProcesses()
            if (running.isEmpty()) return true
            // A stop request ends the wait at once, with the same log as a timeout.
            if (stopRequested() != null || SystemClock.elapsedRealtime() > deadline) {
                skip(container, "Wine processes still running: ${running.joinToString()}")
                return false
            }
            delay(500L)
        }
    }

    /**
     * Keeps the images whose offline compiler (FEXOfflineCompiler<bits>.exe) is
     * in the prefix's system32.
     */
    private fun withCompiler(
        container: Container,
        images: List<Pair<String, JSONObject>>,
        log: Boolean,
    ): List<Pair<String, JSONObject>> {
        val system32 = File(container.rootDir, ".wine/drive_c/windows/system32")
        return images.filter { (fileId, image) ->
            val bits = image.optInt("bits")
            val compiler = File(system32, "FEXOfflineCompiler$bits.exe").isFile
            if (!compiler && log) {
                Timber.tag(TAG).i("Skip ${image.optString("name")} ($fileId): no FEXOfflineCompiler$bits.exe in system32")
            }
            compiler
        }
    }

    /**
     * Images worth a compile, most blocks first. An image with a current cache is
     * compiled again once its map grew by [REBUILD_GROWTH_PERCENT] percent of the
     * blocks the cache was built from. An image whose compile failed at its
     * current block count stays out until the map grows, and one evicted for the
     * storage cap until its block count doubles. Never writes the state.
     */
    private fun selectImages(container: Container, state: JSONObject, log: Boolean = true): Selection {
        val images = imagesOf(state)
        val selected = mutableListOf<Pair<String, JSONObject>>()
        var upToDate = 0
        var waitingBlocks = 0
        for (fileId in images.keys()) {
            val image = images.getJSONObject(fileId)
            val name = image.optString("name")
            val blocks = image.optInt("blocks")
            val cacheName = image.optString("cacheName")
            // An image needs both a block count and the merged map file the compiler reads.
            if (blocks == 0 || !File(mapsDir(container), "$fileId.bin").isFile) continue
            // This is -1 when nothing was built, which fails built > 0.
            val built = image.optInt("builtBlocks", -1)
            if (built > 0 && cacheName.isNotEmpty() && File(cacheDir(container), cacheName).isFile) {
                // Take built 1000: at 1099 blocks that is 99 new (9900 < 10000), still up to date;
                // at 1100 it is 10000, and the image is compiled again.
                val newBlocks = (blocks - built).coerceAtLeast(0)
                // newBlocks/built < 10% in integers.
                if (newBlocks * 100L < built.toLong() * REBUILD_GROWTH_PERCENT) {
                    upToDate++
                    waitingBlocks += newBlocks
                    continue
                }
            }
            // Any change in the block count, up or down, re-admits the image.
            if (image.optInt("failedBlocks", -1) == blocks) {
                if (log) Timber.tag(TAG).i("Skip $name ($fileId): its compile failed at $blocks blocks and the map has not grown")
                continue
            }
            val evictedBlocks = image.optInt("evictedAtBlocks")
            // An image evicted at 3000 blocks is skipped until its map reaches 6000. One never
            // evicted reads 0 here.
            if (evictedBlocks > 0 && blocks < evictedBlocks * 2) {
                if (log) Timber.tag(TAG).i("Skip $name ($fileId): evicted for the storage cap at $evictedBlocks blocks; waiting for ${evictedBlocks * 2}")
                continue
            }
            selected += fileId to image
        }
        if (upToDate > 0 && log) {
            Timber.tag(TAG).i("$upToDate images have a current cache; $waitingBlocks new blocks below the rebuild threshold")
        }
        // Most blocks first, so a run that stops early has covered the largest images.
        return Selection(selected.sortedByDescending { it.second.optInt("blocks") }, waitingBlocks)
    }

    /** Images worth a compile, plus new blocks of up-to-date images below the rebuild threshold. */
    private class Selection(val images: List<Pair<String, JSONObject>>, val waitingBlocks: Int)

    /**
     * Keeps the container's FEX caches within [STORAGE_CAP_BYTES] and returns
     * their total size. An evicted image records the block count it was built
     * from in evictedAtBlocks.
     */
    private fun enforceCap(container: Container, state: JSONObject): Long {
        val caches = cacheDir(container).listFiles { f -> f.isFile }.orEmpty()
        var total = caches.sumOf { it.length() }
        /**
         * At or under the cap, nothing is evicted and the state is left unchanged.
         */
        if (total <= STORAGE_CAP_BYTES) return total

        val images = imagesOf(state)
        val entryByCache = images.keys().asSequence().associate { key ->
            val image = images.getJSONObject(key)
            image.optString("cacheName") to image
        }
        // Cache files without a state entry go first, then the least recently
        // seen images, then those built from the fewest blocks.
        val victims = caches.sortedWith(
            compareBy<File> { if (entryByCache.containsKey(it.name)) 1 else 0 }
                .thenBy { entryByCache[it.name]?.optLong("lastSeen") ?: 0L }
                .thenBy { entryByCache[it.name]?.optInt("builtBlocks") ?: 0 },
        )
        for (cache in victims) {
            if (total <= STORAGE_CAP_BYTES) break
            val size = cache.length()
            // A file that cannot be deleted keeps its size in the total and its state entry.
            if (cache.delete()) {
                total -= size
                entryByCache[cache.name]?.let { image ->
                    image.put("evictedAtBlocks", image.optInt("builtBlocks"))
                    image.remove("builtBlocks")
                    image.remove("cacheName")
                    image.remove("cacheSize")
                }
                Timber.tag(TAG).i("Evicted ${cache.name} ($size B): caches over the ${mb(STORAGE_CAP_BYTES)} cap")
            }
        }
        return total
    }

    /**
     * Build id for the caches: `<FEX version>/<config hash>`, and the config of
     * [CODEGEN_OPTIONS] the compile runs with.
     */
    private fun buildOf(
        context: Context,
        container: Container,
        launcher: BionicProgramLauncherComponent,
    ): Pair<String, Map<String, String>> {
        // Sorted by option name so the hash does not depend on the order the options were read.
        val canonical = sortedMapOf<String, String>()
        // The preset's variables come first, and the launcher's own variables override them.
        val fexOptions = FEXCorePresetManager.getEnvVars(context, launcher.getFEXCorePreset())
        launcher.getEnvVars()?.let { fexOptions.putAll(it) }
        for (name in fexOptions) {
            // Matched case-insensitively on the variable name. The stored key is the FEX option
            // name, e.g. "TSOEnabled".
            CODEGEN_OPTIONS[name.uppercase(Locale.ROOT)]?.let { canonical[it] = fexOptions.get(name) }
        }
        // Entries hash as "Name=value" joined by ";". The first 8 digest bytes give the 16 hex
        // digits after the version.
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(canonical.entries.joinToString(";").toByteArray())
            .take(8).joinToString("") { "%02x".format(it) }
        return "${container.getFEXCoreVersion()}/$hash" to canonical
    }

    private fun buildId(context: Context, container: Container, launcher: BionicProgramLauncherComponent) =
        buildOf(context, container, launcher).first

    // Deletes every cache and its build marks when the build id differs from the
    // one the caches were built for. Returns whether the state changed and must
    // be saved.
    private fun invalidateIfBuildChanged(container: Container, state: JSONObject, build: String): Boolean {
        val previous = state.optString("build")
        // A state without a build id counts as changed.
        if (previous == build) return false
        val files = cacheDir(container).listFiles { f -> f.isFile }.orEmpty()
        val freedBytes = files.sumOf { it.length() }
        // Counts only the files actually deleted, while freedBytes counts every listed file.
        val freedCaches = files.count { it.delete() }
        val images = imagesOf(state)
        for (fileId in images.keys()) {
            images.getJSONObject(fileId).apply {
                remove("builtBlocks")
                remove("cacheName")
                remove("cacheSize")
                remove("failedBlocks")
                // The failure and eviction marks go too, so every image is eligible again under
                // the new build.
                remove("evictedAtBlocks")
            }
        }
        state.put("build", build)
        Timber.tag(TAG).i(
            "FEX build or settings changed (${previous.ifEmpty { "none" }} -> $build): " +
                "deleted $freedCaches caches (${mb(freedBytes)})",
        )
        return true
    }

    // With code caches turned off, every cache and its cache marks are deleted;
    // the maps and the build id stay. Returns whether the state changed.
    private fun deleteCachesWhileOff(container: Container, state: JSONObject): Boolean {
        val caches = cacheDir(container).listFiles { f -> f.isFile }.orEmpty()
        // Read with optJSONObject, so a state with no images is not given an empty object.
        val images = state.optJSONObject("images")
        val marked = images?.let {
            it.keys().asSequence().map(it::getJSONObject).filter { image ->
                image.has("builtBlocks") || image.has("cacheName") || image.has("cacheSize")
            }.toList()
        }.orEmpty()
        // With no cache files and no marks, the state is left as is.
        if (caches.isEmpty() && marked.isEmpty()) return false

        val freedBytes = caches.sumOf { it.length() }
        val freedCaches = caches.count { it.delete() }
        for (image in marked) {
            image.remove("builtBlocks")
            image.remove("cacheName")
            image.remove("cacheSize")
        }
        Timber.tag(TAG).i("Code caches are off: deleted $freedCaches caches (${mb(freedBytes)}) for ${container.id}")
        // Deleting files alone does not change the state, so only removed marks call for a save.
        return marked.isNotEmpty()
    }

    /**
     * With no images object in the state, an empty one is created and attached, so entries put
     * into it are saved with the state.
     */
    private fun imagesOf(state: JSONObject): JSONObject =
        state.optJSONObject("images") ?: JSONObject().also { state.put("images", it) }

    private fun cacheDir(container: Container) = File(container.rootDir, "$FEX_DIR/cache")

    private fun workDir(container: Container) = File(container.rootDir, "$FEX_DIR/jalmetra")

    // Linked code maps from game sessions, consumed by the merges.
    private fun inboxDir(container: Container) = File(workDir(container), "inbox")

    // The merged code maps, one per loaded image: <16-digit hex file id>.bin.
    private fun mapsDir(container: Container) = File(workDir(container), "maps")

    private fun stagingDir(container: Container) = File(workDir(container), "staging")

    private fun logsDir(container: Container) = File(workDir(container), "logs")

    /**
     * A missing or unparsable state file gives an empty state.
     */
    private fun readState(container: Container) =
        runCatching { JSONObject(File(container.rootDir, STATE_FILE).readText()) }.getOrDefault(JSONObject())

    /**
     * A failure to save is only logged. After a failed rename the earlier state file stays.
     */
    private fun writeState(container: Container, state: JSONObject) {
        runCatching {
            val file = File(container.rootDir, STATE_FILE)
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(state.toString())
            // Written to a temp file and renamed so a crash leaves no torn state.
            if (!tmp.renameTo(file)) tmp.delete()
        }.onFailure { Timber.tag(TAG).w(it, "Could not save the code cache state") }
    }

    /**
     * Keeps the last LOG_TAIL_LINES (12) lines after trimming.
     */
    private fun tail(text: String) = text.trim().lines().takeLast(LOG_TAIL_LINES).joinToString("\n")

    /**
     * Binary megabytes: STORAGE_CAP_BYTES prints as "512.0 MB".
     */
    private fun mb(bytes: Long) = String.format(Locale.ROOT, "%.1f MB", bytes / 1_048_576.0)

    // What compile() did: images selected, caches written, and why the run ended
    // early (null means the batch ran to its end).
    private class Outcome(val images: Int, val produced: Int, val ended: String?)

    /**
     * How a compile run is bound: [beforeLaunch] marks a pre-launch build,
     * [stopRequested] returns why the run should stop (or null), and
     * [onProgress] gets the done and total image counts during a pre-launch build.
     */
    private class Mode(
        val beforeLaunch: Boolean,
        val stopRequested: () -> String?,
        val onProgress: (Int, Int) -> Unit,
    )
}
