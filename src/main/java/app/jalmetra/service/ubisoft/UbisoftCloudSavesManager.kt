/*
 * Keeps Ubisoft save slot files in a container's Wine prefix in step with a per-game cloud record,
 * pulling before a game starts and pushing after it exits. `syncBeforeLaunch` and `syncAfterExit`
 * each lock a per-app mutex, then run `pullCore` or `pushCore` against a transport from
 * `transportFactory`. Only a pull that ends in `Synced` stores a `Session`, and only that session
 * lets the exit push run. Downloads are staged in full and moved into place under an `apply.json`
 * journal, so an interrupted apply can be rolled back. A `state.json` baseline records what each
 * slot held at the last sync, so later runs can tell local edits from cloud edits.
 */
package app.jalmetra.service.ubisoft

import android.content.Context
import android.os.Build
import android.os.SystemClock
import app.jalmetra.PrefManager
import com.winlator.container.Container
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * Cloud saves for Ubisoft Connect games.
 *
 * Saves live in the Wine prefix under
 * drive_c/users/xuser/Saved Games/Ubisoft/{userId}/{uplayId}.
 * Sync state, journals and backups are kept in the container's [STATE_DIR] folder.
 */
object UbisoftCloudSavesManager {
    private const val TAG = "UbisoftCloud"

    // A successful pull for a game; the push after exit runs only for such a session.
    private class Session(
        val userId: String,
        val uplayId: Long,
        val generation: Long,
    )

    /**
     * Keyed by Steam app id. Only `pull` adds an entry, and only after a `Synced` result. The
     * start of each launch, `syncAfterExit`, `forgetSession` and `resetForTest` remove entries.
     */
    private val sessions = ConcurrentHashMap<Int, Session>()
    /**
     * One lock per app id, created on first use by `mutexFor` and only dropped by `resetForTest`.
     * A pull and a push of the same app never overlap, while different apps sync in parallel.
     */
    private val mutexes = ConcurrentHashMap<Int, Mutex>()

    // Test override for [uploadsEnabled]; null follows the preference.
    @Volatile private var uploadsOverride: Boolean? = null

    /**
     * Lets the "uploads are off" notice be logged once per process; nothing in this object sets it
     * back to false.
     */
    @Volatile
    private var uploadsOffLogged = false

    // Test seam: tests swap in a fake transport.
    internal var transportFactory: (Context, UbisoftCredentials) -> UbisoftCloudTransport =
        { context, creds -> UbisoftCloudApi.open(context, creds) }

    /**
     * Everything one sync works on. `stateDir` depends only on the container, so all games in one
     * container share the same `state.json`, `apply.json` and remote backup root.
     */
    class Target(
        val saveDir: File,
        val stateDir: File,
        val userId: String,
        val uplayId: Long,
        val steamAppId: Int,
    )

    /** Test seams. The production values read the clock, name the device, and back up the save files. */
    class Env(
        val nowMillis: () -> Long,
        val pcName: String,
        val backup: suspend (saveDir: File, present: List<File>) -> Unit,
    )

    /**
     * Pull result before launch.
     *
     * [Failed] means an interrupted apply could not be rolled back.
     */
    sealed interface PullResult {
        /**
         * The game can start on synced saves, and a session is stored for the exit push.
         */
        data object Synced : PullResult
        /**
         * Also returned when there are no usable credentials, when cloud saves are not configured,
         * or when no Ubisoft product matches the game.
         */
        data object NoCloudSaves : PullResult

        /**
         * `localMillis` is the newest file time among the conflicting local slots, or 0 when none
         * of them exist locally. `remoteMillis` comes from `conflictRemoteMillis` and may be null.
         */
        data class Conflict(val localMillis: Long, val remoteMillis: Long?) : PullResult

        /**
         * Holds `"journal_rollback"` when recovery fails. When `syncBeforeLaunch` catches any
         * other error, it holds the `describe` text of that error.
         */
        data class Failed(val reason: String) : PullResult
    }

    private const val STATE_DIR = ".ubisoft_cloud"
    private const val KEEP_BACKUPS = 5
    /**
     * Seven days in milliseconds (604,800,000). Apply backups beyond the newest `KEEP_BACKUPS` are
     * only deleted once they are older than this.
     */
    private const val BACKUP_MIN_AGE_MS = 7L * 24 * 60 * 60 * 1000
    private const val KEEP_REMOTE_BACKUPS = 5
    private const val PART_SUFFIX = ".part"
    /**
     * 600,000 ms (ten minutes), measured on the `now()` clock.
     */
    private const val REMEMBER_MS = 10L * 60_000

    /**
     * Holds an explicit launch choice per app. It is removed after a `Synced` pull, at every
     * `syncAfterExit`, and by `forgetSession`.
     */
    private val remembered = ConcurrentHashMap<Int, Remembered>()

    // A preference chosen for a launch, kept so that a later launch without one follows it.
    class Remembered(
        val preference: UbisoftCloudPreference,
        val at: Long,
        val userId: String,
    )

    /**
     * The remembered choice applies when there is no explicit one, it belongs to the same account,
     * and it is no older than [REMEMBER_MS].
     */
    internal fun effectivePreference(
        requested: UbisoftCloudPreference,
        kept: Remembered?,
        userId: String,
        now: Long,
    ): UbisoftCloudPreference {
        // An explicit choice always wins and the kept entry is not consulted.
        if (requested != UbisoftCloudPreference.NONE) return requested
        if (kept == null || kept.userId != userId) return UbisoftCloudPreference.NONE
        // The age must fall in [0, REMEMBER_MS). Kept at 1,000 with now at 500,000 gives an age of
        // 499,000, so the choice applies. Now at 700,000 gives 699,000, which is too old. A
        // negative age also falls back to NONE.
        if (now - kept.at !in 0 until REMEMBER_MS) return UbisoftCloudPreference.NONE
        return kept.preference
    }

    /**
     * The baseline persisted in `state.json`. Each slot entry stores the content key and size the
     * device had, plus the cloud hash it matched.
     */
    class State(
        val userId: String,
        val uplayId: Long,
        /** Revision of the cloud record at the last sync; null when there was no record. */
        val revision: Int?,
        val slots: Map<Int, UbisoftSyncedSlot>,
    )

    /**
     * Time since boot, so remembered choices age even through sleep and ignore wall-clock changes.
     */
    private fun now(): Long = SystemClock.elapsedRealtime()

    /**
     * Setting this only writes the in-memory override. The stored preference is never changed
     * here.
     */
    internal var uploadsEnabled: Boolean
        get() = uploadsOverride ?: PrefManager.ubisoftCloudSaveUploads
        set(value) {
            uploadsOverride = value
        }

    // ---- entry points ----

    /** Pull before launch; a [PullResult.Synced] result allows the upload after exit. */
    suspend fun syncBeforeLaunch(
        context: Context,
        container: Container,
        steamAppId: Int,
        preference: UbisoftCloudPreference,
    ): PullResult = withContext(Dispatchers.IO) {
        val mutex = mutexFor(steamAppId)
        // The lock is held for the whole pull, network calls included, so an exit push for the
        // same app waits until the pull finishes.
        mutex.lock()
        try {
            // Drop any session left by an earlier launch of this app.
            sessions.remove(steamAppId)
            // Each launch bumps the generation so a later push can tell whether it is still current.
            val generation = pulls.compute(steamAppId) { _, v -> (v ?: 0L) + 1L } ?: 0L
            return@withContext try {
                pull(context, container, steamAppId, preference, generation)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Any other error, whether network, file or `SyncAbort`, ends as `Failed` with the
                // `describe` text, and no session is stored.
                Timber.tag("UbisoftCloud").w("Cloud save pull failed for $steamAppId: ${describe(e)}")
                PullResult.Failed(describe(e))
            }
        } finally {
            mutex.unlock()
        }
    }

    /**
     * Returns true when the push uploaded or found nothing to upload. It returns false when there
     * is no session, uploads are off, the generation or account no longer matches, credentials are
     * missing, or the push fails or is skipped.
     */
    suspend fun syncAfterExit(
        context: Context,
        container: Container,
        steamAppId: Int,
    ): Boolean = withContext(Dispatchers.IO) {
        val mutex = mutexFor(steamAppId)
        mutex.lock()
        try {
            // Cleared on every exit, even when there is no session, so a remembered choice does
            // not outlive the play session.
            remembered.remove(steamAppId)
            // No session remembered for this app: nothing to push.
            val session = sessions.remove(steamAppId) ?: return@withContext false
            // The session was already removed above, so turning uploads on later does not revive
            // this push.
            if (!uploadsEnabled) {
                if (!uploadsOffLogged) {
                    uploadsOffLogged = true
                    Timber.tag("UbisoftCloud").i("Cloud save uploads are off; saves are only downloaded")
                }
                return@withContext false
            }
            // A newer launch bumped the generation after this session was taken.
            if (session.generation != pulls[steamAppId]) {
                Timber.tag("UbisoftCloud").w(
                    "Cloud save push skipped for $steamAppId: a newer launch replaced this sync",
                )
                return@withContext false
            }
            return@withContext try {
                val target = target(container, session.userId, session.uplayId, steamAppId)
                // Only file names are checked here. Slot contents are read later by `scanLocal`
                // inside `pushCore`.
                if (!hasSaveFiles(target.saveDir)) {
                    Timber.tag("UbisoftCloud").i("Cloud save push for $steamAppId: no save files, nothing to upload")
                    return@withContext true
                }
                // This may refresh the Ubisoft session, which can hand back credentials for
                // another account.
                val creds = credentials(context, steamAppId, "push") ?: return@withContext false
                // Same slot, different account: this session's files are not this account's to upload.
                if (creds.userId != session.userId) {
                    Timber.tag("UbisoftCloud").w(
                        "Cloud save push skipped for $steamAppId: Ubisoft account changed since launch",
                    )
                    return@withContext false
                }
                // `use` closes the transport even when `pushCore` throws, and the Boolean from
                // `pushCore` becomes the result.
                transportFactory(context, creds).use { transport ->
                    pushCore(transport, target, env(context, steamAppId))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Timber.tag("UbisoftCloud").w("Cloud save push failed for $steamAppId: ${describe(e)}")
                false
            }
        } finally {
            mutex.unlock()
        }
    }

    /**
     * Prevents a push after exit and discards a pending choice. The generation counter and mutex
     * stay.
     */
    fun forgetSession(steamAppId: Int) {
        sessions.remove(steamAppId)
        remembered.remove(steamAppId)
    }

    internal fun hasSession(steamAppId: Int): Boolean = sessions.containsKey(steamAppId)

    internal fun resetForTest() {
        sessions.clear()
        mutexes.clear()
        remembered.clear()
        pulls.clear()
        uploadsOverride = null
    }

    private suspend fun pull(
        context: Context,
        container: Container,
        steamAppId: Int,
        requested: UbisoftCloudPreference,
        generation: Long,
    ): PullResult {
        // Missing credentials count as "no cloud saves", not as a failure. The explicit choice is
        // then not remembered either.
        val creds = credentials(context, steamAppId, "pull") ?: return PullResult.NoCloudSaves
        if (requested != UbisoftCloudPreference.NONE) {
            // The choice is stored before any network call, so a launch ending in Conflict or
            // Failed still has it for a retry without a choice within `REMEMBER_MS`.
            remembered[steamAppId] = Remembered(requested, now(), creds.userId)
        }
        // This only differs from `requested` when `requested` is NONE and a fresh entry for the
        // same account exists.
        val preference = effectivePreference(requested, remembered[steamAppId], creds.userId, now())

        val transport = transportFactory(context, creds)
        return transport.use { api ->
            val uplayId = resolveUplayId(context, api, steamAppId)
            if (uplayId == null) {
                Timber.tag(TAG).i("Cloud save pull skipped for $steamAppId: the account lists no Ubisoft product for this game")
                return PullResult.NoCloudSaves
            }
            val target = target(container, creds.userId, uplayId, steamAppId)
            val env = env(context, steamAppId)
            val result = pullCore(api, target, env, preference)
            // Only a synced pull opens a session for the upload after exit.
            if (result == PullResult.Synced) {
                // The session records the account and product used by this pull, and
                // `syncAfterExit` checks both against the state at exit.
                sessions[steamAppId] = Session(creds.userId, uplayId, generation)
                // A remembered choice only lasts until a pull succeeds.
                remembered.remove(steamAppId)
            }
            result
        }
    }

    /** Stored credentials while they are valid, otherwise a refreshed session. */
    private suspend fun credentials(
        context: Context,
        steamAppId: Int,
        phase: String,
    ): UbisoftCredentials? {
        // Checked before credentials are loaded, so an unconfigured helper never triggers a
        // sign-in refresh.
        if (!UbisoftCloudApi.isConfigured(context)) {
            Timber.tag(TAG).i("Cloud save $phase skipped for $steamAppId: helper configuration has no cloud save settings")
            return null
        }
        val stored = UbisoftAuthManager.load(context)
        if (stored == null) {
            Timber.tag(TAG).i("Cloud save $phase skipped for $steamAppId: not signed in to Ubisoft")
            return null
        }
        // `expiresAt` is compared with wall-clock milliseconds. A blank user id is rejected
        // because it would form part of the save path.
        val usable = stored.expiresAt > System.currentTimeMillis() && stored.userId.isNotBlank()
        if (usable) return stored

        // Any outcome of `ensureFresh` other than `Ready` with a non-blank user id gives null.
        val creds = (UbisoftAuthManager.ensureFresh(context) as? UbisoftAuthManager.Freshness.Ready)
            ?.credentials
            ?.takeIf { it.userId.isNotBlank() }
        if (creds == null) {
            Timber.tag(TAG).i("Cloud save $phase skipped for $steamAppId: no usable Ubisoft session")
        }
        return creds
    }

    /** Known product id first, else the owned product that matches the steam app id. */
    private fun resolveUplayId(context: Context, transport: UbisoftCloudTransport, steamAppId: Int): Long? {
        // A previously remembered product id avoids a network call.
        UbisoftLaunchSupport.productId(context, steamAppId)?.let { return it }
        // The first owned product listing this Steam app id is used. Its id is remembered so later
        // launches skip the lookup.
        val match = transport.ownedProducts().firstNotNullOfOrNull { product ->
            product.takeIf { it.steamAppId == steamAppId }
        } ?: return null
        UbisoftLaunchSupport.rememberProductId(context, steamAppId, match.uplayId)
        return match.uplayId
    }

    /**
     * The save folder path contains both the Ubisoft user id and the product id, so each account
     * and game gets its own folder.
     */
    private fun target(container: Container, userId: String, uplayId: Long, steamAppId: Int): Target = Target(
        saveDir = File(container.rootDir, ".wine/drive_c/users/xuser/Saved Games/Ubisoft/$userId/$uplayId"),
        stateDir = File(container.rootDir, STATE_DIR),
        userId = userId,
        uplayId = uplayId,
        steamAppId = steamAppId,
    )

    /**
     * The launch backup copies every present slot file into a folder named by the current
     * millisecond under the app's files dir. Its `saveDir` parameter is not used, and copies
     * overwrite same-named files.
     */
    private fun env(context: Context, steamAppId: Int): Env {
        return Env(
            nowMillis = { System.currentTimeMillis() },
            pcName = pcName(),
            backup = { _, present ->
                val dir = File(context.filesDir, "ubisoft_save_backups/$steamAppId/${System.currentTimeMillis()}")
                dir.mkdirs()
                present.forEach { it.copyTo(File(dir, it.name), overwrite = true) }
            },
        )
    }

    private fun pcName(): String {
        // Device name for the cloud record: printable ASCII, at most 32 characters.
        val raw = Build.MODEL.orEmpty()
        // Characters outside printable ASCII are dropped before trimming and cutting to 32. For
        // example, a model "Pixel 8 Pro™" becomes "Pixel 8 Pro". If nothing is left, "Android" is
        // used.
        val clean = raw.filter { it.code in 0x20..0x7E }.trim().take(32)
        return clean.ifEmpty { "Android" }
    }

    /** Whether the folder holds any save slot file. */
    private fun hasSaveFiles(saveDir: File): Boolean =
        saveDir.listFiles().orEmpty().any { it.isFile && UbisoftSaveFile.slotOf(it.name) != null }

    // ---- pull ----

    internal suspend fun pullCore(
        transport: UbisoftCloudTransport,
        target: Target,
        env: Env,
        preference: UbisoftCloudPreference,
    ): PullResult {
        // Read once so the whole launch follows one setting.
        val uploads = uploadsEnabled

        // A leftover apply journal is rolled back before the folder is scanned. If rollback fails,
        // the pull stops without touching files.
        if (!recoverJournal(target)) return PullResult.Failed("journal_rollback")
        // Leftover staging files from an earlier interrupted run are removed so they are not
        // mistaken for anything later.
        clearParts(target.saveDir)

        // A null entity means the cloud has no record for this product yet.
        val entity = transport.entity(target.uplayId)
        val cloud = slotsByNumber(entity)
        val local = scanLocal(target.saveDir)
        val state = loadState(target)
        val synced = state?.slots.orEmpty()
        val cloudState = cloud.mapValues { (_, slot) -> UbisoftRemoteSlot(slot.hash, slot.size) }
        // A `.delete` marker only counts while its slot file is absent. With a marker for slot 2
        // and a slot 2 file on disk, slot 2 is not treated as deleted.
        val deleted = deletedSlots(target.saveDir) - local.keys

        val plan = UbisoftCloudSyncPlanner.planPull(
            local.mapValues { it.value.slot },
            cloudState,
            synced,
            preference,
            deleted,
            entity != null,
        )

        // A conflict returns before anything is written. No state, no session and no download
        // happen, so the caller can ask and launch again with a preference.
        if (plan.conflict) {
            Timber.tag(TAG).i("Cloud save conflict for ${target.steamAppId}: ${plan.conflicts.size} slot(s), state=${state != null}")
            return PullResult.Conflict(
                localMillis = plan.conflicts.mapNotNull { local[it]?.modified }.maxOrNull() ?: 0L,
                remoteMillis = conflictRemoteMillis(entity, plan.conflicts),
            )
        }

        // All downloads are checked before anything is written to the save folder.
        val staged = mutableMapOf<Int, ByteArray>()
        // All planned files are fetched in one call, and every file is checked before any is
        // applied.
        if (plan.download.isNotEmpty()) {
            val files = transport.download(
                target.uplayId,
                plan.download.map { slot -> cloud.getValue(slot).filename },
            )
            for (slot in plan.download) {
                val cloudSlot = cloud.getValue(slot)
                val bytes = files[cloudSlot.filename]
                // A missing file is skipped rather than failing the pull. The slot is not staged,
                // so its baseline below keeps the old entry.
                if (bytes == null) {
                    // The record lists a file the cloud did not return.
                    Timber.tag(TAG).w("Cloud save slot $slot has no stored file; left as is")
                    continue
                }
                // A size mismatch aborts the whole pull through `SyncAbort`, so no downloaded slot
                // is applied.
                if (bytes.size.toLong() != cloudSlot.size) {
                    throw SyncAbort("downloaded slot $slot is ${bytes.size} bytes, the record says ${cloudSlot.size}")
                }
                val stamped = UbisoftSaveFile.stampedHash(bytes)
                // Bytes without a stamp are accepted on their size alone. Stamped bytes must carry
                // the record's hash, compared case-insensitively.
                if (stamped != null && !stamped.equals(cloudSlot.hash, ignoreCase = true)) {
                    throw SyncAbort("downloaded slot $slot carries a different hash than the record")
                }
                staged[slot] = bytes
            }
        }

        if (staged.isNotEmpty()) {
            // The backup runs only when a download replaces an existing local file, and it copies
            // all local slot files, not just the replaced ones.
            if (staged.keys.any { it in local }) {
                env.backup(target.saveDir, local.values.map { it.file })
            }
            applyPull(target, staged)
            // Upload markers of replaced slots are removed only while uploads are on. With uploads
            // off, they stay in the folder.
            if (uploads) staged.keys.forEach { marker(target.saveDir, it).delete() }
        }

        // New sync baseline: downloaded slots take the cloud hash, slots that agree with the cloud
        // or were kept local on purpose take the local content, everything else keeps its old entry.
        val kept = mutableMapOf<Int, UbisoftSyncedSlot>()
        // The branches run in order, so a downloaded slot always takes the new content even if
        // other branches would match.
        for ((slot, remote) in cloud) {
            val bytes = staged[slot]
            val file = local[slot]
            when {
                bytes != null -> kept[slot] = UbisoftSyncedSlot(UbisoftSaveFile.contentKey(bytes), remote.hash, bytes.size.toLong())
                // With uploads off, a slot the plan kept local is recorded with its local content
                // against the current cloud hash.
                !uploads && file != null && slot in plan.forcedLocal -> kept[slot] = UbisoftSyncedSlot(file.slot.contentKey, remote.hash, file.slot.size)
                // The planner's per-slot decision is asked again here, so only slots needing no
                // action take the local content.
                file != null && slot !in plan.download && slot !in plan.upload && UbisoftCloudSyncPlanner.decide(file.slot, cloudState[slot], synced[slot]) == UbisoftCloudAction.NONE ->
                    kept[slot] = UbisoftSyncedSlot(file.slot.contentKey, remote.hash, file.slot.size)
                // Slots that were neither downloaded nor settled keep the previous baseline. Slots
                // with no earlier entry get none.
                synced[slot] != null -> kept[slot] = synced.getValue(slot)
                else -> Unit
            }
        }
        // Slots gone from the cloud keep their entry; settled ones take the local content.
        for ((slot, base) in synced) {
            // Only old baseline slots missing from the cloud are handled here. Cloud slots were
            // already covered above.
            if (slot !in cloud) {
                val file = local[slot]
                val settle = slot in plan.keptRemoved || (!uploads && slot in plan.forcedLocal)
                kept[slot] = if (settle && file != null) {
                    base.copy(contentKey = file.slot.contentKey, size = file.slot.size)
                } else {
                    base
                }
            }
        }
        // The revision is null when there is no record. `pushCore` compares this value with the
        // live record before writing.
        saveState(target, State(target.userId, target.uplayId, entity?.revision, kept))

        Timber.tag(TAG).i(
            "Cloud save pull for ${target.steamAppId}: ${staged.size} downloaded, " +
                "${plan.upload.size} ${if (uploads) "to upload" else "kept local"}, ${cloud.size} in cloud, ${local.size} local",
        )

        // A launch-time upload failure is only logged, so the result stays `Synced`, the game
        // still starts, and the exit push can try again.
        if (uploads && plan.upload.isNotEmpty()) {
            try {
                // Passing the plan's upload set makes `pushCore` skip the per-slot cloud check.
                // The revision check still applies.
                pushCore(transport, target, env, plan.upload)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                Timber.tag(TAG).w("Cloud save upload at launch failed for ${target.steamAppId}: ${describe(t)}")
            }
        }
        return PullResult.Synced
    }

    // ---- push ----

    /**
     * @param only when given, uploads these slots (those that can be stamped) without
     *   the per-slot check against the cloud record.
     */
    internal fun pushCore(
        transport: UbisoftCloudTransport,
        target: Target,
        env: Env,
        only: Set<Int>? = null,
    ): Boolean {
        // This reads the setting again rather than the snapshot `pullCore` took.
        if (!uploadsEnabled) return false
        if (!recoverJournal(target)) return false

        val local = scanLocal(target.saveDir)
        // An empty or missing folder counts as success with nothing to do.
        if (local.isEmpty()) {
            Timber.tag(TAG).i("Cloud save push for ${target.steamAppId}: no save files, nothing to upload")
            return true
        }

        val state = loadState(target)
        // Without a baseline, the push cannot tell local edits from stale files, so nothing is
        // uploaded.
        if (state == null) {
            Timber.tag(TAG).w("Cloud save push skipped for ${target.steamAppId}: no sync state from this launch")
            return false
        }

        val wanted = only ?: UbisoftCloudSyncPlanner.planPush(
            local.mapValues { it.value.slot },
            state.slots,
        )
        // Slots without a local file are dropped, and so are files too short to carry a stamp.
        val changed = wanted.filter { slot ->
            val file = local[slot] ?: return@filter false
            val ok = UbisoftSaveFile.canStamp(file.bytes)
            if (!ok) Timber.tag(TAG).w("Save slot $slot is too short to upload")
            ok
        }
        if (changed.isEmpty()) {
            Timber.tag(TAG).i("Cloud save push for ${target.steamAppId}: no changes")
            return true
        }

        val entity = transport.entity(target.uplayId)
        // Null equals null here, so a device that synced while no record existed may create the
        // first one.
        if (entity?.revision != state.revision) {
            // The record changed since our last sync; the next launch settles it.
            Timber.tag(TAG).w("Cloud save push skipped for ${target.steamAppId}: the cloud record changed since the last sync; it is settled at the next launch")
            return false
        }
        val existing = slotsByNumber(entity)
        // Without an explicit set, a slot is only pushed while the cloud still holds what was last synced.
        val forPush = if (only != null) changed else changed.filter { slot ->
            val current = existing[slot]
            val synced = state.slots[slot]
            pushAllowed(current, synced, local.getValue(slot).slot).also { ok ->
                if (!ok) {
                    Timber.tag(TAG).w("Save slot $slot changed in the cloud, kept for the next launch")
                }
            }
        }
        // Returns false when every changed slot was held back, unlike the true returned when
        // nothing changed.
        if (forPush.isEmpty()) return false

        val games = transport.ownedProducts()
        // The product is looked up by Ubisoft id first, then by Steam app id. A null `productId`
        // is still passed to `upload`.
        val product = games.find { it.uplayId == target.uplayId } ?: games.find { it.steamAppId == target.steamAppId }
        val productId = product?.productId

        // Keep the current cloud copy of each slot before it is replaced.
        val inCloud = forPush.filter { it in existing }
        if (inCloud.isNotEmpty()) {
            val copies = transport.download(target.uplayId, inCloud.map { existing.getValue(it).filename })
            for (slot in inCloud) {
                val current = existing.getValue(slot)
                copies[current.filename]?.let { previous ->
                    keepRemoteBackup(target, slot, current.hash, previous)
                }
            }
        }

        val nowMillis = env.nowMillis()
        // The time is written as an ISO-8601 UTC instant with milliseconds dropped, so 1,500 ms
        // past a whole second is written as that second.
        val stamp = Instant.ofEpochMilli(nowMillis).truncatedTo(ChronoUnit.SECONDS).toString()
        // Each slot is stamped once; the same bytes are uploaded and recorded.
        val uploads = mutableMapOf<String, ByteArray>()
        val synced = mutableMapOf<Int, UbisoftSyncedSlot>()
        val pushed = mutableListOf<UbisoftCloudSlot>()
        for (slot in forPush) {
            val bytes = local.getValue(slot).bytes
            val hash = UbisoftSaveFile.newHash(bytes)
            val stamped = UbisoftSaveFile.stamp(bytes, hash)

            // A slot new to the cloud is named by its number, for example slot 3 becomes "3". This
            // is the form `slotsByNumber` parses back.
            val filename = existing[slot]?.filename ?: slot.toString()
            uploads[filename] = stamped
            pushed += UbisoftCloudSlot(
                id = existing[slot]?.id ?: slot,
                filename = filename,
                hash = hash,
                size = stamped.size.toLong(),
                lastModified = stamp,
            )
            // The baseline stores the unstamped content key and size together with the new hash,
            // matching how `scanLocal` describes the file before stamping.
            synced[slot] = UbisoftSyncedSlot(UbisoftSaveFile.contentKey(bytes), hash, bytes.size.toLong())
        }

        // The record is written before the files.
        val written = transport.writeEntity(
            target.uplayId,
            entity,
            mergeSlots(entity?.slots.orEmpty(), pushed),
            nowMillis / 1000,
            env.pcName,
        )

        // Remember the new revision right away, with the old slot baseline.
        saveState(target, State(target.userId, target.uplayId, written.revision, state.slots))

        // One retry follows any failed upload except cancellation. A second failure propagates to
        // the caller.
        try {
            transport.upload(target.uplayId, productId, uploads)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.tag(TAG).w("Cloud save upload for ${target.steamAppId} failed (${describe(e)}), trying once more")
            transport.upload(target.uplayId, productId, uploads)
        }

        // The upload went through: the pushed slots join the baseline.
        saveState(target, State(target.userId, target.uplayId, written.revision, state.slots + synced))
        for (slot in forPush) {
            marker(target.saveDir, slot).delete()
            // The upload map is looked up with the same filename rule used when it was filled, so
            // each local file gets exactly the bytes that were uploaded.
            stampLocal(target.saveDir, local.getValue(slot), uploads.getValue(existing[slot]?.filename ?: slot.toString()))
        }
        Timber.tag(TAG).i("Cloud save push for ${target.steamAppId}: ${forPush.size} slot(s) uploaded, revision ${written.revision}")
        return true
    }

    /** True when the slot may be pushed without overwriting a cloud save this device has not seen. */
    internal fun pushAllowed(
        cloud: UbisoftCloudSlot?,
        known: UbisoftSyncedSlot?,
        mine: UbisoftLocalSlot,
    ): Boolean = when {
        // A slot absent from the cloud may only be created when this device never synced it. If
        // the baseline has it, it was removed in the cloud since then.
        cloud == null -> known == null
        // When the cloud hash differs from the one last synced, or there is no baseline, the push
        // is allowed only if the cloud already holds the hash this content would get.
        known == null || !cloud.hash.equals(known.remoteHash, ignoreCase = true) ->
            // The cloud may still hold the stamp of this very content.
            cloud.hash.equals(mine.uploadHash, ignoreCase = true)
        else -> true
    }

    /**
     * Cloud time for the conflict dialog: the newest `lastModified` of the conflicting slots,
     * else the record timestamp (seconds).
     */
    internal fun conflictRemoteMillis(record: UbisoftCloudEntity?, conflicts: Set<Int>): Long? {
        // The newest parsable `lastModified` among the conflicting slots wins. Only when none
        // parses is the record timestamp used.
        val slots = slotsByNumber(record)
        // The record timestamp is read as seconds, so "1700000000" gives 1,700,000,000,000 ms. A
        // non-numeric timestamp gives null.
        return conflicts.mapNotNull { slot -> parseTime(slots[slot]?.lastModified) }.maxOrNull()
            ?: record?.timestamp?.trim()?.toLongOrNull()?.times(1000)
    }

    /** ISO time with an offset, or without one as UTC. */
    internal fun parseTime(value: String?): Long? {
        val text = value?.trim().orEmpty()
        if (text.isEmpty()) return null
        // Text with an offset is converted with that offset. Text without one is read as UTC, and
        // anything else gives null.
        return runCatching { OffsetDateTime.parse(text).toInstant().toEpochMilli() }
            .getOrElse { runCatching { LocalDateTime.parse(text).toInstant(ZoneOffset.UTC).toEpochMilli() }.getOrNull() }
    }

    /** Slots are matched by filename: pushed slots replace existing ones, new names are appended. */
    internal fun mergeSlots(
        existing: List<UbisoftCloudSlot>,
        pushed: List<UbisoftCloudSlot>,
    ): List<UbisoftCloudSlot> {
        // Existing order is kept and replacements take the existing slot's position. Existing [1,
        // 2] with pushed [2', 3] gives [1, 2', 3].
        val byName = pushed.associateBy { it.filename }
        val merged = existing.map { byName[it.filename] ?: it }.toMutableList()
        val present = existing.map { it.filename }.toHashSet()
        merged += pushed.filter { it.filename !in present }
        return merged
    }

    // ---- bookkeeping ----

    private fun slotsByNumber(entity: UbisoftCloudEntity?): Map<Int, UbisoftCloudSlot> {
        val out = sortedMapOf<Int, UbisoftCloudSlot>()
        for (slot in entity?.slots.orEmpty()) {
            // Only positive whole numbers are slot ids. Names like "0", "-1" or "save1" are left
            // out of this map but stay in the record, so `mergeSlots` keeps them.
            val id = slot.filename.toIntOrNull()?.takeIf { it > 0 }
            if (id == null) {
                Timber.tag(TAG).d("Cloud save slot with an unexpected name kept as is: ${slot.filename}")
                continue
            }
            // The result is sorted by slot number. If two filenames parse to the same number, such
            // as "01" and "1", the later one in the record wins.
            out[id] = slot
        }
        return out
    }

    /** A save file as read from disk. */
    private class LocalFile(val file: File, val bytes: ByteArray, val modified: Long, val slot: UbisoftLocalSlot)

    /**
     * Each slot file is read whole into memory, and its description includes whether its `.upload`
     * marker exists.
     */
    private fun scanLocal(saveDir: File): Map<Int, LocalFile> {
        val out = sortedMapOf<Int, LocalFile>()
        for (file in saveDir.listFiles().orEmpty()) {
            if (!file.isFile) continue
            val slot = UbisoftSaveFile.slotOf(file.name) ?: continue
            // The time is read before the bytes and kept with them, so `stampLocal` can tell
            // whether the game wrote the file afterwards.
            val modified = file.lastModified()
            val bytes = file.readBytes()
            out[slot] = LocalFile(
                file = file,
                bytes = bytes,
                modified = modified,
                slot = UbisoftLocalSlot(
                    UbisoftSaveFile.contentKey(bytes),
                    bytes.size.toLong(),
                    UbisoftSaveFile.stampedHash(bytes),
                    UbisoftSaveFile.newHash(bytes),
                    marker(saveDir, slot).exists(),
                ),
            )
        }
        return out
    }

    /** Slots that have a `.delete` marker file in the folder. */
    private fun deletedSlots(saveDir: File): Set<Int> = saveDir.listFiles().orEmpty()
        .mapNotNull { file ->
            if (!file.isFile || !file.name.endsWith(".delete")) return@mapNotNull null
            // The slot is found by stripping `.delete` and parsing the rest as a save name. A
            // marker whose rest is not a slot name is ignored.
            UbisoftSaveFile.slotOf(file.name.removeSuffix(".delete"))
        }
        .toHashSet()

    private fun stampLocal(saveDir: File, file: LocalFile, stamped: ByteArray) {
        // Leave the file alone when the game changed it after it was read.
        if (!file.file.isFile || file.file.length() != file.bytes.size.toLong() || file.file.lastModified() != file.modified) {
            return
        }
        // The stamped copy keeps the original modification time.
        val temp = File(saveDir, ".${file.file.name}$PART_SUFFIX")
        try {
            temp.writeBytes(stamped)
            temp.setLastModified(file.modified)
            // If the rename fails, the unstamped original stays in place.
            if (!temp.renameTo(file.file)) {
                Timber.tag(TAG).w("Could not stamp ${file.file.name} after upload")
            }
        } catch (e: Exception) {
            Timber.tag(TAG).w("Could not stamp ${file.file.name} after upload: ${describe(e)}")
        } finally {
            // After a successful rename the temporary no longer exists, so this only cleans up
            // after a failure.
            temp.delete()
        }
    }

    /**
     * The upload marker sits next to the slot file, named after the slot file with `.upload`
     * appended.
     */
    private fun marker(saveDir: File, slot: Int) = File(saveDir, "${UbisoftSaveFile.fileName(slot)}.upload")

    private fun partFile(saveDir: File, slot: Int) = File(saveDir, ".${UbisoftSaveFile.fileName(slot)}$PART_SUFFIX")

    /** Removes leftover hidden `.save.part` files. */
    private fun clearParts(saveDir: File) {
        // Only hidden files ending in `.save.part` are removed. Other files in the folder are left
        // alone.
        saveDir.listFiles().orEmpty().filter { it.isFile && it.name.startsWith(".") && it.name.endsWith(".save.part") }.forEach { it.delete() }
    }

    /** Keeps the cloud copy of a slot before it is replaced, at most [KEEP_REMOTE_BACKUPS] per slot. */
    private fun keepRemoteBackup(target: Target, slot: Int, hash: String, bytes: ByteArray) {
        val folder = File(target.stateDir, "remote_backup/${target.uplayId}")
        // Failing to create the folder aborts the push before the record is written.
        if (!folder.isDirectory && !folder.mkdirs()) throw SyncAbort("could not create the cloud copy folder")

        // The file name uses the hash's letters and digits, at most 64, or "unknown" if none
        // remain. The same slot and hash overwrites the same copy.
        val name = hash.filter { it.isLetterOrDigit() }.take(64).ifEmpty { "unknown" }
        val copy = File(folder, "$slot-$name.save")
        val temp = File(folder, "${copy.name}$PART_SUFFIX")
        temp.writeBytes(bytes)
        // If the copy cannot be moved into place, the push is aborted rather than replacing a
        // cloud save without keeping it.
        if (!temp.renameTo(copy)) {
            temp.delete()
            throw SyncAbort("could not keep the cloud copy of slot $slot")
        }
        // Copies are pruned per slot by modification time, keeping the newest five. The "$slot-"
        // prefix keeps slot 1 from matching slot 12's files.
        folder.listFiles().orEmpty().asSequence()
            .filter { it.isFile && it.name.startsWith("$slot-") && it.name.endsWith(".save") }
            .sortedByDescending { it.lastModified() }
            .drop(KEEP_REMOTE_BACKUPS)
            .forEach { it.delete() }
    }

    /**
     * Per-app launch counters used as generations. They only grow, and only `resetForTest` clears
     * them.
     */
    private val pulls = ConcurrentHashMap<Int, Long>()

    /**
     * Kotlin's `getOrPut` on a concurrent map uses `putIfAbsent`, so racing callers for one app
     * still share a single mutex.
     */
    private fun mutexFor(steamAppId: Int): Mutex = mutexes.getOrPut(steamAppId) { Mutex() }

    /**
     * `SyncAbort` messages are written here to describe the failure. Other errors are reduced to a
     * class name and, for cloud errors, the HTTP status when it is nonzero.
     */
    private fun describe(t: Throwable): String = when (t) {
        is SyncAbort -> t.message.orEmpty()
        is UbisoftCloudException -> if (t.httpStatus != 0) "UbisoftCloudException HTTP ${t.httpStatus}" else "UbisoftCloudException"
        else -> t.javaClass.simpleName
    }

    private class SyncAbort(message: String) : Exception(message)

    // ---- apply to prefix ----

    // Downloads are written to `.part` files first and moved into place under a journal,
    // so an interrupted apply can be rolled back.

    private class Op(val target: File, val backup: File?, val placed: Boolean, val size: Long = -1L, val modified: Long = -1L) {
        // True when the placed file changed after it was placed.
        fun rewritten(): Boolean = placed && size >= 0 && (target.length() != size || target.lastModified() != modified)
    }

    private fun applyPull(target: Target, staged: Map<Int, ByteArray>) {
        // The save folder may not exist on a first download, for example before the game has ever
        // run.
        if (!target.saveDir.isDirectory && !target.saveDir.mkdirs()) throw SyncAbort("could not create the save folder")
        val backups = File(target.stateDir, "backups")
        // One backup folder per apply, named by the current millisecond. Pruning below sorts on
        // that number.
        val backup = File(backups, System.currentTimeMillis().toString())

        val ops = mutableListOf<Op>()
        val moves = mutableListOf<Pair<File, File>>()
        try {
            // Every staging file is written before anything is moved. A write failure leaves the
            // save folder untouched apart from staging files.
            for ((slot, bytes) in staged) {
                val temp = partFile(target.saveDir, slot)
                temp.writeBytes(bytes)
                val file = File(target.saveDir, UbisoftSaveFile.fileName(slot))
                val kept = file.takeIf { it.exists() }?.let { File(backup, it.name) }
                // The staged file's size and time are recorded because a rename keeps both. A
                // placed file that later differs was written by something else.
                ops += Op(file, kept, placed = true, size = temp.length(), modified = temp.lastModified())
                moves += temp to file
            }

            val journal = journalFile(target)
            // The journal is written before the first move, so any interruption from here on can
            // be undone by `recoverJournal`.
            writeJournal(journal, ops)
            try {
                // For each slot, the old file moves into the backup first and then the staged file
                // takes its place.
                for ((from, to) in ops.zip(moves)) {
                    from.backup?.let { move(from.target, it) }
                    move(to.first, to.second)
                }
            } catch (t: Throwable) {
                // On failure the completed steps are undone and the journal deleted. If the
                // rollback itself fails, the journal stays for `recoverJournal` and the original
                // error is rethrown.
                try {
                    rollback(ops)
                    journal.delete()
                } catch (rollbackFailure: Throwable) {
                    throw t
                }
                throw t
            }
            finishJournal(journal)
        } catch (t: Throwable) {
            // Staging files are cleaned up on every failure path, including a journal write
            // failure before any move.
            moves.forEach { (temp, _) -> temp.delete() }
            clearParts(target.saveDir)
            throw t
        }
        moves.forEach { (temp, _) -> temp.delete() }
        clearParts(target.saveDir)

        val now = System.currentTimeMillis()
        // Folders beyond the five newest are deleted only when older than seven days. With seven
        // folders, the two oldest go only once past that age. Non-numeric names count as 0, so
        // they sort last and count as old.
        backups.listFiles { f -> f.isDirectory }.orEmpty().asSequence()
            .sortedByDescending { it.name.toLongOrNull() ?: 0 }
            .drop(KEEP_BACKUPS)
            .filter { now - (it.name.toLongOrNull() ?: 0) > BACKUP_MIN_AGE_MS }
            .forEach { it.deleteRecursively() }
    }

    private fun move(from: File, to: File) {
        to.parentFile?.mkdirs()
        // `renameTo` stays within one file system, and a failed move aborts the apply or rollback.
        if (!from.renameTo(to)) throw SyncAbort("could not move a save file")
    }

    /**
     * Undoes the steps in reverse order. A placed file that changed after it was placed
     * is kept, since it is what the game wrote last.
     */
    private fun rollback(ops: List<Op>) {
        // With a backup recorded but not yet present, the original was never moved, so nothing is
        // done. With the backup present, the placed file is removed and the backup moved back.
        for (op in ops.asReversed()) {
            val kept = op.backup
            if (kept != null) {
                if (kept.exists()) {
                    if (op.target.exists()) {
                        // An entry not marked placed is skipped when its target exists.
                        // `applyPull` only writes placed entries, but a journal read back may say
                        // otherwise.
                        if (!op.placed) continue
                        if (op.rewritten()) {
                            Timber.tag(TAG).w("Cloud save rollback kept a save that changed after it was placed: ${op.target.name}")
                            continue
                        }
                        if (!op.target.delete()) throw SyncAbort("could not remove a placed save")
                    }
                    move(kept, op.target)
                }
            } else if (op.placed && op.target.exists()) {
                if (op.rewritten()) {
                    Timber.tag(TAG).w("Cloud save rollback kept a save that changed after it was placed: ${op.target.name}")
                    continue
                }
                if (!op.target.delete()) throw SyncAbort("could not remove a placed save")
            }
        }
    }

    private fun journalFile(target: Target) = File(target.stateDir, "apply.json")

    private fun writeJournal(journal: File, ops: List<Op>) {
        val array = JSONArray()
        for (op in ops) {
            val entry = JSONObject()
                .put("target", op.target.path)
                .put("placed", op.placed)
                .put("size", op.size)
                .put("modified", op.modified)
            if (op.backup != null) entry.put("backup", op.backup.path)
            array.put(entry)
        }
        journal.parentFile?.mkdirs()
        val temp = File(journal.parentFile, "${journal.name}.tmp")
        temp.writeText(JSONObject().put("ops", array).toString())
        // A failed journal write throws before any file is moved, so the caller only has staging
        // files to clean up.
        if (!temp.renameTo(journal)) throw SyncAbort("could not write the apply journal")
    }

    // Marks the journal done, then deletes it; a journal marked done is ignored by recoverJournal.
    private fun finishJournal(journal: File) {
        // The done marker is written before deletion, so if the delete fails `recoverJournal` sees
        // `done` and just deletes the file, instead of rolling back a finished apply.
        try {
            val complete = JSONObject().put("ops", JSONArray()).put("done", true).toString()
            val partial = File(journal.parentFile, "${journal.name}.tmp")
            partial.writeText(complete)
            if (!partial.renameTo(journal)) {
                partial.delete()
                // If the rename fails, the marker is written in place instead. Errors here are
                // only logged, and deletion is still tried.
                journal.writeText(complete)
            }
        } catch (t: Throwable) {
            Timber.tag(TAG).w("Could not mark the apply journal done: ${describe(t)}")
        }
        if (!journal.delete()) Timber.tag(TAG).w("Could not delete the finished apply journal")
    }

    /** A journal survives only when an apply was interrupted. Its rollback must finish before anything else touches the prefix. */
    private fun recoverJournal(target: Target): Boolean {
        val journal = journalFile(target)
        // No journal means the last apply either finished or never started.
        if (!journal.exists()) return true
        return runCatching {
            val root = JSONObject(journal.readText())
            // This returns from `recoverJournal` itself, since `runCatching` is inline.
            if (root.optBoolean("done")) {
                journal.delete()
                return true
            }
            val array = root.getJSONArray("ops")
            val ops = (0 until array.length()).map { i ->
                val entry = array.getJSONObject(i)
                Op(
                    File(entry.getString("target")),
                    entry.optString("backup").takeIf { it.isNotEmpty() }?.let(::File),
                    entry.getBoolean("placed"),
                    entry.optLong("size", -1L),
                    entry.optLong("modified", -1L),
                )
            }
            // A parse error or rollback failure lands in `getOrElse`. The journal is then kept, so
            // every later pull returns `Failed` and every push returns false until a rollback
            // succeeds.
            rollback(ops)
            if (!journal.delete()) throw SyncAbort("could not delete the apply journal")
            Timber.tag(TAG).w("Cloud save apply journal found, rolled back ${ops.size} step(s)")
            true
        }.getOrElse { t ->
            Timber.tag(TAG).w("Cloud save apply journal rollback failed: ${describe(t)}")
            false
        }
    }

    // ---- state persistence ----

    private fun stateFile(target: Target) = File(target.stateDir, "state.json")

    internal fun loadState(target: Target): State? = runCatching {
        val file = stateFile(target)
        // `return null` leaves `loadState` directly. A missing file is not logged as unreadable.
        if (!file.isFile) return null
        val root = JSONObject(file.readText())
        val userId = root.optString("userId")
        // A missing `uplayId` reads as -1, which never matches a real target, so such state is
        // ignored.
        val uplayId = root.optLong("uplayId", -1L)
        // State written for another account or game is ignored.
        if (userId != target.userId || uplayId != target.uplayId) {
            Timber.tag(TAG).i("Cloud save state belongs to another account or game; starting without it")
            return null
        }
        // A missing or JSON-null revision reads as null, which is how `saveState` writes a state
        // without a record.
        val revision = if (root.has("revision") && !root.isNull("revision")) root.getInt("revision") else null
        val slots = buildMap {
            // A missing `slots` object or malformed entry makes the whole state unreadable, and
            // null is returned.
            val raw = root.getJSONObject("slots")
            for (key in raw.keys()) {
                // Keys that are not numbers are skipped rather than failing the load.
                val slot = key.toIntOrNull() ?: continue
                val entry = raw.getJSONObject(key)
                put(slot, UbisoftSyncedSlot(entry.getString("contentKey"), entry.getString("remoteHash"), entry.getLong("size")))
            }
        }
        State(userId, uplayId, revision, slots)
    }.getOrElse { t ->
        Timber.tag(TAG).w("Cloud save state is unreadable (${t.javaClass.simpleName})")
        null
    }

    internal fun saveState(target: Target, state: State) {
        val slots = JSONObject()
        // Slots are written sorted by number, so the same state always produces the same file.
        state.slots.toSortedMap().forEach { (slot, synced) ->
            slots.put(slot.toString(), JSONObject().put("contentKey", synced.contentKey).put("remoteHash", synced.remoteHash).put("size", synced.size))
        }
        val root = JSONObject().put("userId", state.userId).put("uplayId", state.uplayId).put("slots", slots)
        // A null revision is left out, and `loadState` reads the missing key back as null.
        state.revision?.let { root.put("revision", it) }

        val file = stateFile(target)
        file.parentFile?.mkdirs()
        val temp = File(file.parentFile, "${file.name}.tmp")
        temp.writeText(root.toString())
        // If the rename fails, the file is written directly, so the state is still saved, just
        // without the temporary step.
        if (!temp.renameTo(file)) {
            file.writeText(root.toString())
            temp.delete()
        }
    }
}
