package app.jalmetra.powercontrol

import app.jalmetra.PluviaApp
import app.jalmetra.display.JalmeTraDrm
import app.jalmetra.events.AndroidEvent
import com.winlator.winhandler.OnGetProcessInfoListener
import com.winlator.winhandler.ProcessInfo
import com.winlator.winhandler.WinHandler
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * Applies the container's CPU list affinity to the processes running in the container once gamescope first
 * shows game content. System processes are skipped, and the game executable pinned by [PowerManager] is left alone.
 */
object ContainerAffinity {
    private const val TAG = "ContainerAffinity"

    internal val skippedProcesses = setOf(
        "steam.exe", "winhandler.exe", "services.exe", "wineserver",
        "start.exe", "wineboot.exe", "winedevice.exe",
        "plugplay.exe", "svchost.exe", "rpcss.exe", "conhost.exe",
    )

    /** Number of process list requests and the wait for each reply. */
    private const val REPLY_ATTEMPTS = 3
    private const val REPLY_TIMEOUT_MS = 2000L

    /**
     * Holds the pending listener so disarm can unsubscribe that exact instance.
     */
    private var armed: ((AndroidEvent.GamescopeGameContent) -> Unit)? = null

    /**
     * Applies [mask]/[maskWoW64] to the current container's processes once gamescope first gets game content,
     * then disarms. Calling it again replaces any pending apply.
     */
    fun arm(winHandler: WinHandler, mask: Int, maskWoW64: Int) {
        // Unsubscribes any earlier pending callback, so at most one apply stays armed.
        disarm()
        if (mask == 0) {
            Timber.tag(TAG).i("No container CPU list, nothing to apply")
            return
        }
        val callback: (AndroidEvent.GamescopeGameContent) -> Unit = {
            armed = null
            Thread({ apply(winHandler, mask, maskWoW64) }, "container-affinity").start()
        }
        armed = callback
        PluviaApp.events.once<AndroidEvent.GamescopeGameContent, Unit>(callback)
        Timber.tag(TAG).i("Container CPU list armed for the first game content (mask 0x${Integer.toHexString(mask)}, wow64 0x${Integer.toHexString(maskWoW64)})")
        // Game content may already have been seen, so apply right away in that case.
        if (JalmeTraDrm.gameContentSeen) {
            // Unregister the once-listener before calling directly, so a later game content event
            // cannot run a second apply.
            disarm()
            callback(AndroidEvent.GamescopeGameContent)
        }
    }

    fun disarm() {
        val current = armed
        if (current != null) {
            PluviaApp.events.off<AndroidEvent.GamescopeGameContent, Unit>(current)
        }
        armed = null
    }

    private fun apply(winHandler: WinHandler, mask: Int, maskWoW64: Int) {
        var processes: List<ProcessInfo>? = null
        for (attempt in 1..REPLY_ATTEMPTS) {
            // Stop if the winhandler this was armed for is no longer the active one.
            if (WinHandler.getActiveInstance() !== winHandler) return
            processes = listProcesses(winHandler)
            if (processes != null) break
            Timber.tag(TAG).w("No process list from the winhandler within ${REPLY_TIMEOUT_MS} ms (attempt $attempt of $REPLY_ATTEMPTS)")
        }
        if (processes == null) {
            Timber.tag(TAG).w("Container CPU list not applied, the winhandler never answered")
            return
        }
        // Check again before changing anything: the winhandler may have changed during the last round trip.
        if (WinHandler.getActiveInstance() !== winHandler) return
        for (process in processes) {
            // Null means this process keeps its current affinity.
            val target = targetMask(process, mask, maskWoW64) ?: continue
            // Skip the request when the low 16 bits already match.
            if (sameMask(process.affinityMask, target)) {
                Timber.tag(TAG).d("${process.name} (PID ${process.pid}) already on mask 0x${Integer.toHexString(target)}")
                continue
            }
            winHandler.setProcessAffinity(process.pid, target)
            Timber.tag(TAG).i("Applied mask 0x${Integer.toHexString(target)} to ${process.name} (PID ${process.pid}, wow64=${process.wow64Process}, was 0x${Integer.toHexString(process.affinityMask)})")
        }
    }

    /**
     * Applies the container mask to a process that created a window.
     *
     * Without an explicit WoW64 mask the plain mask is set directly. Otherwise the process list is queried on a
     * single background thread to find out whether the process runs under WoW64 and pick the mask accordingly.
     */
    fun applyToWindowProcess(
        winHandler: WinHandler,
        pid: Int,
        name: String,
        mask: Int,
        maskWoW64: Int,
    ) {
        if (!isExplicitWoW64Mask(maskWoW64)) {
            // A zero mask means there is no CPU list, so nothing is set.
            if (mask != 0) winHandler.setProcessAffinity(pid, mask)
            return
        }
        windowProcessExecutor.execute {
            var processes: List<ProcessInfo>? = null
            for (attempt in 1..REPLY_ATTEMPTS) {
                // Stop if the winhandler is no longer the active one.
                if (WinHandler.getActiveInstance() !== winHandler) return@execute
                processes = listProcesses(winHandler)
                if (processes != null) break
            }

            // Null when every attempt timed out or the pid is not listed. windowProcessMask then
            // falls back to the plain mask.
            val process = processes?.firstOrNull { it.pid == pid }
            val target = windowProcessMask(process, mask, maskWoW64)
            if (target != null) {
                // Check again right before sending the new affinity.
                if (WinHandler.getActiveInstance() !== winHandler) return@execute
                winHandler.setProcessAffinity(pid, target)
                Timber.tag(TAG).i(
                    "Applied mask 0x${Integer.toHexString(target)} to $name " +
                        "(PID $pid, wow64=${process?.wow64Process ?: "unknown"})",
                )
            }
        }
    }

    internal fun isExplicitWoW64Mask(maskWoW64: Int): Boolean {
        // Only the low 16 bits count. Zero means no WoW64 mask was given.
        val wow64 = maskWoW64 and 0xFFFF
        if (wow64 == 0) return false

        // This is the position of the highest set bit plus one, taken as the core count the mask
        // spans.
        val cores = 32 - Integer.numberOfLeadingZeros(wow64)
        // Example: 0xF0 spans 8 cores, whose default is 0xF0, so it is not explicit. 0x0F spans 4
        // cores, whose default is 0xC, so it is explicit.
        return wow64 != defaultWoW64Mask(cores)
    }

    /** The upper half of [cores] cores. */
    internal fun defaultWoW64Mask(cores: Int): Int = ((1 shl (cores / 2)) - 1).inv() and ((1 shl cores) - 1)

    internal fun windowProcessMask(
        process: ProcessInfo?,
        mask: Int,
        maskWoW64: Int,
    ): Int? {
        // A process not known to be WoW64, or a default WoW64 mask, gets the plain mask.
        val useWoW64Mask = process?.wow64Process == true && isExplicitWoW64Mask(maskWoW64)
        val target = if (useWoW64Mask) maskWoW64 else mask
        return target.takeIf { it != 0 }
    }

    /**
     * The mask to force on [process] under the container CPU list, or null to leave it alone: processes with an
     * empty name, skipped system processes, the game pinned by Power Control, and a zero mask.
     */
    internal fun targetMask(
        process: ProcessInfo,
        mask: Int,
        maskWoW64: Int,
        pinnedGame: String? = PowerManager.pinnedGameProcessName,
        powerControlOwnsGame: Boolean = PowerManager.ownsGameAffinity,
    ): Int? {
        // Trimmed so padded names still match the skip list and the pinned game name. Both
        // comparisons ignore case.
        val name = process.name.trim()
        if (name.isEmpty()) return null
        if (skippedProcesses.any { it.equals(name, ignoreCase = true) }) return null
        // Power Control owns the affinity of the pinned game executable.
        if (powerControlOwnsGame && pinnedGame != null && pinnedGame.equals(name, ignoreCase = true)) return null
        val target = if (process.wow64Process) maskWoW64 else mask
        return target.takeIf { it != 0 }
    }

    /** Masks are compared on their low 16 bits. */
    internal fun sameMask(reported: Int, target: Int): Boolean = (reported and 0xFFFF) == (target and 0xFFFF)

    /**
     * One process list round trip. Returns null if the winhandler did not answer in time or the wait was interrupted.
     */
    private fun listProcesses(winHandler: WinHandler): List<ProcessInfo>? {
        val result = mutableListOf<ProcessInfo>()
        val done = CountDownLatch(1)
        val listener = OnGetProcessInfoListener { index, count, processInfo ->
            synchronized(result) {
                // Index 0 starts a new reply, dropping entries from an earlier partial one.
                if (index == 0) result.clear()
                if (processInfo != null) result.add(processInfo)
                // A count of 0 is an empty process list, which must still release the wait.
                if (count == 0 || result.size >= count) done.countDown()
            }
        }
        winHandler.addProcessInfoObserver(listener)
        try {
            winHandler.listProcesses()
            if (!done.await(REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS)) return null
        } catch (_: InterruptedException) {
            // Restore the interrupt flag so the calling thread still sees it.
            Thread.currentThread().interrupt()
            return null
        } finally {
            // Removed on every path, including timeout, so late replies do not reach a listener
            // nobody waits on.
            winHandler.removeProcessInfoObserver(listener)
        }
        // Copied under the same lock the listener writes with.
        return synchronized(result) { result.toList() }
    }

    // A single thread, so window-created processes cannot create threads indefinitely.
    private val windowProcessExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "container-affinity-window")
    }
}
