package app.jalmetra.xupermax

import app.jalmetra.zipBytes
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** What a config patch may be and touch: text configs inside the game's folder, read within bounds, one backup at a time. */
class PatchCoreTest {
    @get:Rule
    val dir = TemporaryFolder()

    private fun patch(path: String, after: ByteArray = "b=2".toByteArray(), afterSha: String = PatchCore.hash(after), vararg extra: Pair<String, Any>) =
        ByteArrayInputStream(zipBytes("patch.properties" to "path=$path\nbeforeSha256=${PatchCore.hash("a=1".toByteArray())}\nafterSha256=$afterSha\n", "replacement.bin" to after, *extra))

    @Test
    fun onlyABoundedTextConfigPatchInsideTheGameIsRead() {
        assertEquals("cfg/a.ini", PatchCore.read(patch("cfg/a.ini")).path)
        // A name without an extension is a config too.
        assertEquals("cfg/settings", PatchCore.read(patch("cfg/settings")).path)
        for (path in listOf("../a.ini", "cfg/../../a.ini", "/etc/a.ini", ".hidden/a.ini", "cfg\\\\a.ini" /* a backslash, escaped as properties text */, "C:a.ini", "game.exe", "cfg//a.ini")) {
            assertThrows(path, IllegalArgumentException::class.java) { PatchCore.read(patch(path)) }
        }
        // A replacement that isn't what its hash says, that isn't text, or a third entry.
        assertThrows(IllegalArgumentException::class.java) { PatchCore.read(patch("a.ini", afterSha = PatchCore.hash("other".toByteArray()))) }
        assertThrows(IllegalArgumentException::class.java) { PatchCore.read(patch("a.ini", byteArrayOf(97, 0, 98))) }
        assertThrows(IllegalArgumentException::class.java) { PatchCore.read(patch("a.ini", extra = arrayOf("run.sh" to "x"))) }
        // More than 8 MiB in all is refused while it is read.
        assertThrows(IllegalArgumentException::class.java) { PatchCore.read(patch("a.ini", ByteArray(8 * 1024 * 1024 + 1) { 97 })) }
        assertThrows(IllegalArgumentException::class.java) { ImportCore.bounded(ByteArrayInputStream(ByteArray(33)), 32) }
    }

    @Test
    fun applyFollowsNoLinkOutOfTheGameAndKeepsOneBackupUntilRestored() {
        val game = dir.newFolder("game")
        val outside = dir.newFolder("outside").also { File(it, "a.ini").writeText("a=1") }
        Files.createSymbolicLink(File(game, "cfg").toPath(), outside.toPath())
        assertThrows(IllegalArgumentException::class.java) { PatchCore.apply(game, PatchCore.read(patch("cfg/a.ini"))) }
        assertEquals("a=1", File(outside, "a.ini").readText())

        val config = File(game, "a.ini").apply { writeText("a=1") }
        val p = PatchCore.read(patch("a.ini"))
        PatchCore.apply(game, p)
        assertEquals("b=2", config.readText())
        config.writeText("a=1")
        // A second apply would overwrite the first one's backup.
        assertThrows(IllegalArgumentException::class.java) { PatchCore.apply(game, p) }
        assertEquals("a=1", config.readText())
    }
}
