package app.jalmetra.utils

/** Parses the /proc files the session samplers read. */
object ProcStatParser {
    /** Wine's own service processes, never taken for the game. */
    val excludedProcessNames: Set<String> = setOf(
        "services.exe", "winedevice.exe", "plugplay.exe", "svchost.exe", "rpcss.exe", "explorer.exe",
        "conhost.exe", "start.exe", "wineboot.exe", "winemenubuilder.exe", "tabtip.exe", "rundll32.exe",
    )

    /**
     * A stat line: "pid (comm) state ppid ...", where comm may hold spaces and parentheses, so the
     * fields are counted after its last ')'. Null when the line is cut short.
     */
    fun parse(line: String): ProcStatFields? {
        val open = line.indexOf('(')
        val close = line.lastIndexOf(')')
        if (open < 0 || close < open) return null
        val rest = line.substring(close + 1).trim().split(' ')
        // rest[0] is field 3 (state); utime and stime are fields 14 and 15, processor field 39.
        if (rest.size < 13) return null
        return ProcStatFields(
            comm = line.substring(open + 1, close),
            state = rest[0].firstOrNull() ?: return null,
            utime = rest[11].toLongOrNull() ?: return null,
            stime = rest[12].toLongOrNull() ?: return null,
            processor = rest.getOrNull(36)?.toIntOrNull(),
        )
    }

    /** From a status file: {voluntary, nonvoluntary} context switches; null when either is missing. */
    fun parseCtxtSwitches(lines: Sequence<String>): LongArray? {
        var voluntary: Long? = null
        var nonvoluntary: Long? = null
        for (line in lines) {
            when {
                line.startsWith("voluntary_ctxt_switches:") -> voluntary = line.substringAfter(':').trim().toLongOrNull()
                line.startsWith("nonvoluntary_ctxt_switches:") -> nonvoluntary = line.substringAfter(':').trim().toLongOrNull()
            }
        }
        return if (voluntary != null && nonvoluntary != null) longArrayOf(voluntary, nonvoluntary) else null
    }

    /** Percent of one core that [ticks] over [elapsedSec] seconds make, at [clkTck] ticks per second. */
    fun cpuPercent(ticks: Long, elapsedSec: Double, clkTck: Long): Int =
        if (elapsedSec <= 0.0 || clkTck <= 0L) 0 else Math.round(ticks * 100.0 / (clkTck * elapsedSec)).toInt()

    /**
     * A process's name from its cmdline (the executable's file name, Windows or Unix path), or
     * [fallback] when the cmdline is empty.
     */
    fun processName(cmdline: String, fallback: String): String =
        cmdline.substringBefore('\u0000').substringAfterLast('/').substringAfterLast('\\').ifEmpty { fallback }
}
