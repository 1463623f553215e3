/*
 * Checks how ContainerAffinity picks the affinity mask a process should get from the container's
 * plain and WoW64 masks, with null meaning the process keeps its affinity. It also checks which
 * WoW64 masks count as explicit and which masks compare as the same.
 */
package app.jalmetra.powercontrol

import com.winlator.winhandler.ProcessInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Which mask the container's CPU list gives a process, and which processes it leaves alone. */
class ContainerAffinityTest {
    /**
     * Every test process has id 7 and current affinity 0xFF, so only the name and the WoW64 flag
     * change the outcome.
     */
    private fun process(name: String, wow64: Boolean = false) = ProcessInfo(7, name, 0xFF, wow64)

    @Test
    fun systemProcessesAndThePinnedGameKeepTheirAffinityAndWow64ProcessesTakeTheirOwnMask() {
        // The name still matches with surrounding spaces and a different case, so a system process
        // gets null.
        assertNull(ContainerAffinity.targetMask(process(" Services.EXE "), 0x3, 0xC))
        assertNull(ContainerAffinity.targetMask(process("game.exe"), 0x3, 0xC, pinnedGame = "GAME.exe", powerControlOwnsGame = true))
        // The same pinned game, when power control doesn't own it, takes the plain mask 0x3.
        assertEquals(0x3, ContainerAffinity.targetMask(process("game.exe"), 0x3, 0xC, pinnedGame = "game.exe", powerControlOwnsGame = false))
        assertEquals(0xC, ContainerAffinity.targetMask(process("old.exe", wow64 = true), 0x3, 0xC, null, false))
        // A WoW64 mask of 0 gives no mask at all, rather than falling back to the plain one.
        assertNull(ContainerAffinity.targetMask(process("old.exe", wow64 = true), 0x3, 0, null, false))
    }

    @Test
    fun aWow64MaskCountsOnlyWhenItIsNotTheDefaultUpperHalf() {
        assertFalse(ContainerAffinity.isExplicitWoW64Mask(0xF0))
        assertTrue(ContainerAffinity.isExplicitWoW64Mask(0x0F))
        assertFalse(ContainerAffinity.isExplicitWoW64Mask(0x10000))
        // A window's process of unknown kind, or with the default WoW64 mask, takes the plain mask.
        assertEquals(0x3, ContainerAffinity.windowProcessMask(null, 0x3, 0x0F))
        assertEquals(0x0F, ContainerAffinity.windowProcessMask(process("old.exe", wow64 = true), 0x3, 0x0F))
        assertEquals(0x3, ContainerAffinity.windowProcessMask(process("old.exe", wow64 = true), 0x3, 0xF0))
        // Masks that differ only in bit 16 (0x10000) compare as equal.
        assertTrue(ContainerAffinity.sameMask(0x10003, 0x3))
    }
}
