package app.jalmetra.utils

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * Records how the app's previous processes ended, when the app is relaunched.
 *
 * Android keeps a record of how every recent process ended
 * (ApplicationExitInfo): reason (crash, native crash, ANR, low memory, signal)
 * and, for native crashes and ANRs, a trace.
 *
 * [record] is called at startup. It stores every exit since the previous run:
 * reason and, for native crashes / ANRs, the trace.
 *
 * Data: app-private (ActivityManager API, API 30+; below that there is no
 * history API and the record is skipped). Read back through
 * [takePendingExit], [recentExits], [newestHardExit] and [traceFor].
 */
object AppExitRecorder {

    private const val DIR = "exit_info"
    private const val EXITS_FILE = "exits.json" // full JSON array, newest at the end
    private const val LAST_SEEN_FILE = "last_seen"
    private const val MAX_RECORDS = 10
    private const val TRACE_HEAD_BYTES = 64 * 1024 // start of a trace
    private const val TRACE_TAIL_BYTES = 192 * 1024 // end of a trace

    /**
     * Reasons that are not recorded: self-exits, user stops, permission and
     * package changes.
     */
    private val IGNORED_REASONS = setOf(
        ApplicationExitInfo.REASON_EXIT_SELF,
        ApplicationExitInfo.REASON_USER_REQUESTED,
        ApplicationExitInfo.REASON_USER_STOPPED,
        ApplicationExitInfo.REASON_PERMISSION_CHANGE,
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE,
        ApplicationExitInfo.REASON_PACKAGE_UPDATED,
    )

    /** Reasons recorded as hard exits. */
    private val HARD_REASONS = setOf(
        ApplicationExitInfo.REASON_SIGNALED,
        ApplicationExitInfo.REASON_LOW_MEMORY,
        ApplicationExitInfo.REASON_CRASH,
        ApplicationExitInfo.REASON_CRASH_NATIVE,
        ApplicationExitInfo.REASON_ANR,
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
        ApplicationExitInfo.REASON_OTHER,
        ApplicationExitInfo.REASON_UNKNOWN,
    )

    private fun dir(context: Context) = File(context.filesDir, DIR)

    private fun exitsFile(context: Context) = File(dir(context), EXITS_FILE)

    private fun traceFile(context: Context, timestamp: Long) =
        File(dir(context), "$timestamp.trace.txt")

    fun reasonName(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_CRASH -> "CRASH"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
        ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
        ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
        ApplicationExitInfo.REASON_OTHER -> "OTHER"
        ApplicationExitInfo.REASON_FREEZER -> "FREEZER"
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "PACKAGE_STATE_CHANGE"
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "PACKAGE_UPDATED"
        else -> "UNKNOWN($reason)"
    }

    /**
     * Stores every recorded exit since the previous run (appended to
     * exits.json, last [MAX_RECORDS] kept, with a trace file per native
     * crash / ANR), and writes the pending-exit marker for the newest one.
     */
    fun record(context: Context) {
        // The session marker is consumed even below API 30.
        val session = consumeSessionMarker(context)
        // The exit-history API needs API 30.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: return
            val lastSeenFile = File(dir(context), LAST_SEEN_FILE)
            val lastSeen = if (lastSeenFile.exists()) {
                // An unreadable last_seen counts as 0, which makes every returned exit fresh.
                lastSeenFile.readText().trim().toLongOrNull() ?: 0L
            } else {
                0L
            }

            // A null package means the caller's own package, and pid 0 means any process. Only the
            // newest MAX_RECORDS exits are returned, so older exits since the last run are never
            // seen.
            val all = am.getHistoricalProcessExitReasons(null, 0, MAX_RECORDS)
            // Only exits of the main process.
            val fresh = all
                .filter {
                    // The comparison is strict, so the exit whose timestamp was stored as
                    // last_seen is not recorded a second time.
                    it.timestamp > lastSeen &&
                        it.processName == context.packageName &&
                        it.reason !in IGNORED_REASONS
                }
                .sortedBy { it.timestamp }
            // If every newer exit was filtered out, last_seen still moves forward so those exits
            // are not examined again. It only ever moves forward.
            if (fresh.isEmpty()) {
                // Still advance last_seen past ignored exits.
                all.maxOfOrNull { it.timestamp }
                    ?.takeIf { it > lastSeen }
                    ?.let { writeLastSeen(lastSeenFile, it) }
                return
            }

            dir(context).mkdirs()
            val entries = JSONArray()
            // Stored entries come first, so new ones append after them and the array stays oldest
            // to newest.
            readAll(context).forEach { entries.put(it) }

            for (info in fresh) {
                val entry = JSONObject().apply {
                    put("timestamp", info.timestamp)
                    put("reason", reasonName(info.reason))
                    put("reasonCode", info.reason)
                    put("status", info.status)
                    put("importance", info.importance)
                    put("pssKb", info.pss)
                    put("rssKb", info.rss)
                    // JSONObject.NULL keeps the key present when there is no description.
                    put("description", info.description ?: JSONObject.NULL)
                    put("hard", info.reason in HARD_REASONS)
                }
                readTrace(info)?.let { trace ->
                    val file = traceFile(context, info.timestamp)
                    file.writeText(trace)
                    entry.put("trace", file.name)
                }
                entries.put(entry)
                Timber.w(
                    "AppExitRecorder: previous process ended: %s %s",
                    entry.optString("reason"),
                    entry.optString("description"),
                )
            }

            // Keep only the newest MAX_RECORDS.
            val kept = JSONArray()
            // Start index example: 14 entries give max(14 - 10, 0) = 4, which keeps entries 4
            // through 13, the newest at the end.
            for (i in (entries.length() - MAX_RECORDS).coerceAtLeast(0) until entries.length()) {
                kept.put(entries.getJSONObject(i))
            }
            exitsFile(context).writeText(kept.toString())
            // fresh is sorted ascending, so last() is the newest exit.
            writePendingExit(context, fresh.last(), session)
            pruneTraces(context, kept)
            // Written last, so if anything above throws, last_seen stays where it was and the same
            // exits are read again on the next launch.
            writeLastSeen(lastSeenFile, fresh.last().timestamp)
        } catch (e: Exception) {
            Timber.w(e, "AppExitRecorder: failed to record exit reasons")
        }
    }

    /**
     * Called when a game session starts: writes a session marker with the
     * game name and the start time.
     */
    fun markSessionStart(context: Context, gameName: String) {
        try {
            dir(context).mkdirs()
            File(dir(context), SESSION_FILE).writeText(
                JSONObject()
                    .put("game_name", gameName)
                    .put("started", System.currentTimeMillis())
                    .toString(),
            )
        } catch (e: Exception) {
            Timber.w(e, "AppExitRecorder: failed to mark session start")
        }
    }

    fun markSessionEnd(context: Context) {
        runCatching { File(dir(context), SESSION_FILE).delete() }
    }

    /**
     * Returns the pending exit as report keys, exactly once: the pending file
     * is deleted after reading.
     */
    fun takePendingExit(context: Context): Map<String, Any> {
        val file = File(dir(context), PENDING_FILE)
        if (!file.exists()) return emptyMap()
        return try {
            val o = JSONObject(file.readText())
            buildMap {
                put("last_exit_info_reason", o.getString("reason"))
                // getString and getLong throw if the key is missing. That ends in an empty map and
                // the file is still deleted.
                put("last_exit_info_ts", o.getLong("timestamp"))
                o.optString("game_name").takeIf { it.isNotEmpty() }
                    ?.let { put("last_exit_info_game", it) }
            }
        } catch (e: Exception) {
            Timber.w(e, "AppExitRecorder: failed to read pending exit")
            emptyMap()
        } finally {
            // Deleted in finally, so even an unreadable pending file is dropped and reported at
            // most once.
            file.delete()
        }
    }

    private const val SESSION_FILE = "active_session.json"
    private const val PENDING_FILE = "pending_last_exit.json"

    /**
     * Reads and deletes the session marker left by [markSessionStart], or
     * returns null if there is none or it cannot be read.
     */
    private fun consumeSessionMarker(context: Context): JSONObject? {
        val file = File(dir(context), SESSION_FILE)
        if (!file.exists()) return null
        return try {
            JSONObject(file.readText())
        } catch (_: Exception) {
            null // unreadable marker — nothing to record
        } finally {
            // Deleted even when parsing fails, so a corrupt marker is not read again.
            file.delete()
        }
    }

    /**
     * Writes the pending-exit file for [info], with the session's game name
     * when that session started before the exit.
     */
    private fun writePendingExit(context: Context, info: ApplicationExitInfo, session: JSONObject?) {
        try {
            val o = JSONObject()
                .put("reason", reasonName(info.reason))
                .put("timestamp", info.timestamp)
            // The game is attributed only when its session started before
            // the exit.
            if (session != null) {
                val started = session.optLong("started")
                // optLong gives 0 when "started" is missing, and the range starts at 1 to exclude
                // that case. A session that started at or after the exit time is not attributed to
                // it.
                if (started in 1 until info.timestamp) {
                    session.optString("game_name").takeIf { it.isNotEmpty() }
                        ?.let { o.put("game_name", it) }
                }
            }
            File(dir(context), PENDING_FILE).writeText(o.toString())
        } catch (e: Exception) {
            Timber.w(e, "AppExitRecorder: failed to keep pending exit")
        }
    }

    /** Exits recorded after [sinceMs], newest first, at most [limit]. */
    fun recentExits(context: Context, sinceMs: Long, limit: Int = 5): List<JSONObject> =
        readAll(context)
            .filter { it.optLong("timestamp") > sinceMs }
            .sortedByDescending { it.optLong("timestamp") }
            .take(limit)

    /** The newest hard exit (crash / OOM / kill) after [sinceMs], or null. */
    fun newestHardExit(context: Context, sinceMs: Long): JSONObject? =
        recentExits(context, sinceMs, MAX_RECORDS).firstOrNull { it.optBoolean("hard") }

    /** The trace file of a recorded exit (tombstone / ANR head+tail), if any. */
    fun traceFor(context: Context, exit: JSONObject): File? {
        val name = exit.optString("trace").takeIf { it.isNotEmpty() } ?: return null
        // Gives null once the trace file has been pruned or removed.
        return File(dir(context), name).takeIf { it.exists() }
    }

    private fun readAll(context: Context): List<JSONObject> = try {
        val file = exitsFile(context)
        if (!file.exists()) {
            emptyList()
        } else {
            val arr = JSONArray(file.readText())
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        }
    } catch (e: Exception) {
        Timber.w(e, "AppExitRecorder: failed to read stored exits")
        emptyList()
    }

    /**
     * The exit's trace: tombstone (native crash) / ANR dump (ANR) — the only
     * exit reasons read for a trace. A tombstone (API 31+) is a protobuf; it
     * is dumped field by field as text. Reads never exceed the named limits,
     * a bad stream never escapes to recording.
     */
    private fun readTrace(info: ApplicationExitInfo): String? {
        if (info.reason != ApplicationExitInfo.REASON_CRASH_NATIVE &&
            info.reason != ApplicationExitInfo.REASON_ANR
        ) {
            return null
        }
        return try {
            // A null trace stream gives a null trace, and the entry gets no "trace" key.
            info.traceInputStream?.use { input ->
                if (info.reason == ApplicationExitInfo.REASON_CRASH_NATIVE &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ) {
                    // Tombstones over PROTO_MAX_BYTES are replaced by a placeholder line, which is
                    // still stored as the trace.
                    val bytes = readBounded(input, PROTO_MAX_BYTES)
                        ?: return "[tombstone larger than $PROTO_MAX_BYTES bytes, not kept]"
                    // The text limit is 64 KiB + 192 KiB = 256 KiB.
                    ProtoDump.dump(bytes, TRACE_HEAD_BYTES + TRACE_TAIL_BYTES)
                } else {
                    readHeadTail(input)
                }
            }
        } catch (e: Exception) {
            Timber.w(e, "AppExitRecorder: failed to read exit trace")
            null
        }
    }

    // Upper bound for reading a tombstone protobuf.
    private const val PROTO_MAX_BYTES = 8 * 1024 * 1024

    /** Reads the stream fully, or null once more than [max] bytes arrive. */
    private fun readBounded(input: java.io.InputStream, max: Int): ByteArray? {
        val out = java.io.ByteArrayOutputStream()
        val buf = ByteArray(16_384)
        while (true) {
            val n = input.read(buf)
            if (n <= 0) return out.toByteArray()
            // The size is checked before writing, so the buffer never holds more than max bytes.
            if (out.size() + n > max) return null
            out.write(buf, 0, n)
        }
    }

    /**
     * Minimal protobuf TEXT dump: field number → value, recursing into
     * length-delimited sub-messages. It is not a schema-accurate parse:
     * text-looking bytes are shown as strings, the rest are treated as
     * sub-messages when they fit.
     */
    private object ProtoDump {
        fun dump(bytes: ByteArray, limit: Int): String {
            val sb = StringBuilder()
            sb.append("[tombstone protobuf, ").append(bytes.size)
                .append(" bytes; fields by number, strings as text]\n")
            message(bytes, 0, bytes.size, 0, sb, limit)
            // message() stops once sb passes the limit, but the last field it appended can
            // overshoot, so the text is cut here.
            if (sb.length > limit) {
                sb.setLength(limit)
                sb.append("\n[... truncated ...]\n")
            }
            return sb.toString()
        }

        /** Returns false on the first malformed field (keeps what was read). */
        private fun message(
            b: ByteArray,
            from: Int,
            to: Int,
            depth: Int,
            sb: StringBuilder,
            limit: Int,
        ): Boolean {
            var i = from
            while (i < to) {
                // Returns true so that output already written is kept rather than rolled back by
                // the caller.
                if (sb.length > limit) return true
                val tag = varint(b, i, to) ?: return false
                i = tag.second
                // The low 3 bits are the wire type and the rest is the field number. Example: tag
                // 0x12 means field 2, wire type 2.
                val field = (tag.first ushr 3).toInt()
                val indent = "  ".repeat(depth)
                when ((tag.first and 7L).toInt()) {
                    0 -> { // varint
                        val v = varint(b, i, to) ?: return false
                        i = v.second
                        sb.append(indent).append(field).append(": ").append(v.first).append('\n')
                    }
                    1 -> { // fixed64
                        if (i + 8 > to) return false
                        var v = 0L
                        // Fixed-width values are little-endian. Masking with 0xFF stops sign
                        // extension of each byte.
                        for (k in 0 until 8) v = v or ((b[i + k].toLong() and 0xFF) shl (8 * k))
                        i += 8
                        sb.append(indent).append(field).append(": 0x")
                            .append(java.lang.Long.toHexString(v)).append('\n')
                    }
                    2 -> { // length-delimited: string or sub-message
                        val len = varint(b, i, to) ?: return false
                        val n = len.first
                        val start = len.second
                        // end is only used after the range check below. That check rejects a
                        // negative length or one running past the enclosing message.
                        val end = start + n.toInt()
                        if (n < 0 || n > to - start) return false
                        i = end
                        // Zero-length fields are shown as an empty string rather than an empty
                        // sub-message.
                        if (n == 0L) {
                            sb.append(indent).append(field).append(": \"\"\n")
                        } else if (isText(b, start, end)) {
                            sb.append(indent).append(field).append(": \"")
                                .append(String(b, start, end - start)).append("\"\n")
                        } else {
                            // If the bytes do not parse as a sub-message, or depth has reached 8,
                            // the partial output is rolled back to mark and replaced by a byte
                            // count.
                            val mark = sb.length
                            sb.append(indent).append(field).append(" {\n")
                            if (depth >= 8 || !message(b, start, end, depth + 1, sb, limit)) {
                                sb.setLength(mark)
                                sb.append(indent).append(field).append(": <")
                                    .append(end - start).append(" bytes>\n")
                            } else {
                                sb.append(indent).append("}\n")
                            }
                        }
                    }
                    5 -> { // fixed32
                        if (i + 4 > to) return false
                        var v = 0L
                        for (k in 0 until 4) v = v or ((b[i + k].toLong() and 0xFF) shl (8 * k))
                        i += 4
                        sb.append(indent).append(field).append(": 0x")
                            .append(java.lang.Long.toHexString(v)).append('\n')
                    }
                    else -> return false // wire types 3/4 (groups) — not handled
                }
            }
            return i == to
        }

        private fun isText(b: ByteArray, from: Int, to: Int): Boolean {
            for (i in from until to) {
                val c = b[i].toInt() and 0xFF
                // Control bytes other than newline, CR and tab mean the field is not text. Bytes
                // 0x80 and above are allowed so UTF-8 strings pass.
                if (c < 0x20 && c != '\n'.code && c != '\r'.code && c != '\t'.code) return false
                if (c == 0x7F) return false
            }
            return true
        }

        private fun varint(b: ByteArray, from: Int, to: Int): Pair<Long, Int>? {
            var v = 0L
            var i = from
            var shift = 0
            // shift < 64 allows at most 10 bytes. A varint that is unterminated or runs past `to`
            // gives null.
            while (i < to && shift < 64) {
                val byte = b[i].toInt() and 0xFF
                // Example: bytes 0x96 0x01 give 0x16 | (1 << 7) = 150.
                v = v or ((byte.toLong() and 0x7F) shl shift)
                i++
                if ((byte and 0x80) == 0) return v to i
                shift += 7
            }
            return null
        }
    }

    /** First [TRACE_HEAD_BYTES] + last [TRACE_TAIL_BYTES] of a text stream. */
    private fun readHeadTail(input: java.io.InputStream): String {
        val head = java.io.ByteArrayOutputStream()
        var total = 0L
        val tail = ByteArray(TRACE_TAIL_BYTES)
        var tailWritten = 0 // bytes ever stored (caps at tail size)
        var tailPos = 0 // write cursor in tail[]
        val buf = ByteArray(16_384)
        while (true) {
            val n = input.read(buf)
            if (n <= 0) break
            total += n
            var off = 0
            // The first TRACE_HEAD_BYTES go to the head. Every later byte goes into the tail ring,
            // which overwrites its oldest bytes.
            if (head.size() < TRACE_HEAD_BYTES) {
                val take = minOf(n, TRACE_HEAD_BYTES - head.size())
                head.write(buf, 0, take)
                off = take
            }
            for (i in off until n) {
                tail[tailPos] = buf[i]
                tailPos = (tailPos + 1) % tail.size
                if (tailWritten < tail.size) tailWritten++
            }
        }
        // A multi-byte character cut at the head or tail boundary decodes as a replacement
        // character.
        val headText = String(head.toByteArray())
        // Everything fit in the head, so the tail is empty.
        if (total <= TRACE_HEAD_BYTES) return headText
        // Bytes between the head and the kept tail; the gap marker tells
        // how many were skipped.
        val skipped = total - TRACE_HEAD_BYTES - tailWritten
        val tailBytes = ByteArray(tailWritten).also {
            for (i in 0 until tailWritten) {
                // While the ring is not yet full, the data starts at index 0. Once it has wrapped,
                // the oldest byte sits at tailPos, the next write position.
                it[i] = tail[((if (tailWritten < tail.size) 0 else tailPos) + i) % tail.size]
            }
        }
        return buildString {
            append(headText)
            if (skipped > 0) append("\n\n[... ").append(skipped).append(" bytes skipped ...]\n\n")
            append(String(tailBytes))
        }
    }

    /** Drops trace files whose entry rotated out of exits.json. */
    private fun pruneTraces(context: Context, kept: JSONArray) {
        val live = (0 until kept.length())
            .mapNotNull { kept.optJSONObject(it)?.optString("trace") }
            .filter { it.isNotEmpty() }
            .toSet()
        // This runs after exits.json is written, so only traces named by the kept entries survive.
        dir(context).listFiles()
            ?.filter { it.name.endsWith(".trace.txt") && it.name !in live }
            ?.forEach { it.delete() }
    }

    private fun writeLastSeen(file: File, timestamp: Long) {
        file.parentFile?.mkdirs()
        file.writeText(timestamp.toString())
    }
}
