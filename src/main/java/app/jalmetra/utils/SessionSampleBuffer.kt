/*
 * Records SessionSample rows into arrays allocated once at construction. Time and fps go in their
 * own arrays, and every other field is a short in one flat row-major array. add stores every
 * keepEvery-th sample it is offered. When the rows fill up, compact halves them in place and
 * doubles keepEvery. toList rebuilds samples through read, which turns sentinel slots back into
 * null and clamped shorts back into Ints.
 */
package app.jalmetra.utils

import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

// Allocation-free, bounded sample storage. Fields are packed as shorts:
// 0x8000 sentinel for "absent", short clamping.
class SessionSampleBuffer(
    private val clusterCount: Int,
    private val capacity: Int = 3600,
) {
    /**
     * Each row has FIXED slots, then three blocks of clusterCount slots: current MHz, max MHz and
     * busiest %. With 3 clusters the width is 22 + 9 = 31.
     */
    private val width = FIXED + clusterCount * 3
    private val data = ShortArray(capacity * width)
    private val times = IntArray(capacity)
    private val fps = FloatArray(capacity)
    /**
     * Counts stored rows, not samples offered.
     */
    var size = 0
        private set

    // Decimation state: when full, keep every 2nd stored sample and double the
    // stride, so the whole session stays covered at halved resolution
    // (stride 1 → 2 → 4 …).
    private var index = 0L
    var keepEvery = 1
        private set

    /**
     * A sample is kept only when its 1-based arrival count is a multiple of keepEvery. With
     * keepEvery 2, samples 2, 4 and 6 are stored. Compaction runs as soon as the last row fills,
     * so with capacity 3600 the buffer drops to 1800 rows.
     */
    fun add(s: SessionSample) {
        index++
        if (index % keepEvery != 0L) return
        write(size++, s)
        if (size >= capacity) {
            compact()
        }
    }

    fun toList(): List<SessionSample> = (0 until size).map { read(it) }

    /**
     * Moves rows 0, 2, 4 … to rows 0, 1, 2 … in place. kept never exceeds i, so no row is
     * overwritten before it is copied.
     */
    private fun compact() {
        var kept = 0
        var i = 0
        while (i < size) {
            System.arraycopy(data, i * width, data, kept * width, width)
            times[kept] = times[i]
            fps[kept] = fps[i]
            kept++
            i += 2
        }
        size = kept
        keepEvery *= 2
    }

    /**
     * Nullable fields are stored as NONE when absent, and every value is clamped to short range by
     * enc.
     */
    private fun write(row: Int, s: SessionSample) {
        val o = row * width
        times[row] = s.t
        fps[row] = s.fps
        data[o + FRAMES] = enc(s.frames)
        data[o + STUTTER] = enc(s.stutterFrames)
        data[o + REFRESH_MULTIPLE] = enc(s.refreshMultipleFrames)
        data[o + GPU_BUSY] = enc(s.gpuBusy)
        data[o + GPU_MHZ] = enc(s.gpuMhz)
        data[o + GPU_MAX_MHZ] = enc(s.gpuMaxMhz)
        data[o + CPU_TOTAL] = enc(s.cpuTotal)
        data[o + CORE_MAX] = enc(s.coreMax)
        data[o + THERMAL_STATUS] = enc(s.thermalStatus)
        // Stored as hundredths. Headroom 0.456 becomes 46, and read returns 0.46.
        data[o + HEADROOM] = enc(s.thermalHeadroom?.let { (it * 100).roundToInt() })
        data[o + CPU_TEMP] = enc(s.cpuTempC)
        data[o + SKIN_TEMP] = enc(s.skinTempC)
        data[o + HOT_PCT] = enc(s.hotPct)
        data[o + HOT_USER] = enc(s.hotUserTicks)
        data[o + HOT_SYS] = enc(s.hotSysTicks)
        data[o + HOT_STATE] = enc(s.hotState?.code)
        data[o + HOT_CORE] = enc(s.hotCore)
        data[o + HOT_VOL] = enc(s.hotVolPerSec)
        data[o + HOT_INVOL] = enc(s.hotInvolPerSec)
        data[o + WINESERVER] = enc(s.wineserverPct)
        data[o + AVAIL_MB] = enc(s.availMb)
        // Packs the three booleans into bits 1, 2 and 4, so this slot never holds NONE.
        data[o + FLAGS] = (
            (if (s.lowMemory) 1 else 0) or
            (if (s.trimEvent) 2 else 0) or
            (if (s.capActive) 4 else 0)
        ).toShort()
        for (c in 0 until clusterCount) {
            // Non-positive MHz and negative busy % are stored as absent. Clusters beyond a shorter
            // input array are also absent.
            data[o + FIXED + c] = enc(s.clusterCurMhz?.getOrNull(c)?.takeIf { it > 0 })
            data[o + FIXED + clusterCount + c] = enc(s.clusterMaxMhz?.getOrNull(c)?.takeIf { it > 0 })
            data[o + FIXED + clusterCount * 2 + c] = enc(s.clusterBusiestPct?.getOrNull(c)?.takeIf { it >= 0 })
        }
    }

    private fun read(row: Int): SessionSample {
        val o = row * width
        val flags = data[o + FLAGS].toInt()
        return SessionSample(
            t = times[row],
            fps = fps[row],
            frames = field(o, FRAMES) ?: 0,
            stutterFrames = field(o, STUTTER) ?: 0,
            refreshMultipleFrames = field(o, REFRESH_MULTIPLE) ?: 0,
            gpuBusy = field(o, GPU_BUSY),
            gpuMhz = field(o, GPU_MHZ),
            gpuMaxMhz = field(o, GPU_MAX_MHZ),
            cpuTotal = field(o, CPU_TOTAL),
            coreMax = field(o, CORE_MAX),
            clusterCurMhz = if (clusterCount > 0) IntArray(clusterCount) { field(o, FIXED + it) ?: -1 } else null,
            clusterMaxMhz = if (clusterCount > 0) IntArray(clusterCount) { field(o, FIXED + clusterCount + it) ?: -1 } else null,
            clusterBusiestPct = run {
                if (clusterCount <= 0) return@run null
                val arr = IntArray(clusterCount) { field(o, FIXED + clusterCount * 2 + it) ?: -1 }
                // Returns null when every cluster is absent, unlike the two MHz arrays.
                arr.takeIf { it.any { v -> v >= 0 } }
            },
            thermalStatus = field(o, THERMAL_STATUS),
            thermalHeadroom = field(o, HEADROOM)?.let { it / 100f },
            cpuTempC = field(o, CPU_TEMP),
            skinTempC = field(o, SKIN_TEMP),
            hotPct = field(o, HOT_PCT),
            hotUserTicks = field(o, HOT_USER),
            hotSysTicks = field(o, HOT_SYS),
            hotState = field(o, HOT_STATE)?.toChar(),
            hotCore = field(o, HOT_CORE),
            hotVolPerSec = field(o, HOT_VOL),
            hotInvolPerSec = field(o, HOT_INVOL),
            wineserverPct = field(o, WINESERVER),
            availMb = field(o, AVAIL_MB),
            lowMemory = flags and 1 != 0,
            trimEvent = flags and 2 != 0,
            capActive = flags and 4 != 0,
        )
    }

    private fun field(o: Int, f: Int): Int? =
        data[o + f].takeIf { it != NONE }?.toInt()

    /**
     * Clamps to [-32767, 32767] so a real value never equals NONE. For example, 40000 becomes
     * 32767 and null becomes NONE.
     */
    private fun enc(v: Int?): Short = v
        ?.coerceIn(Short.MIN_VALUE.toInt() + 1, Short.MAX_VALUE.toInt())
        ?.toShort()
        ?: NONE

    private companion object {
        const val NONE = Short.MIN_VALUE // 0x8000 sentinel for "absent"
        const val FRAMES = 0
        const val STUTTER = 1
        const val REFRESH_MULTIPLE = 2
        const val GPU_BUSY = 3
        const val GPU_MHZ = 4
        const val GPU_MAX_MHZ = 5
        const val CPU_TOTAL = 6
        const val CORE_MAX = 7
        const val THERMAL_STATUS = 8
        const val HEADROOM = 9
        const val CPU_TEMP = 10
        const val SKIN_TEMP = 11
        const val HOT_PCT = 12
        const val HOT_USER = 13
        const val HOT_SYS = 14
        const val HOT_STATE = 15
        const val HOT_CORE = 16
        const val HOT_VOL = 17
        const val HOT_INVOL = 18
        const val WINESERVER = 19
        const val AVAIL_MB = 20
        const val FLAGS = 21
        /**
         * Number of fixed slots per row, and the offset where the cluster blocks start.
         */
        const val FIXED = 22
    }
}
