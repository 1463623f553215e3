/*
 * Checks redistributable helpers against files in a temporary folder. They cover which installers
 * an install.cmd leads to, and the order of a Steam installscript.vdf's Run Process steps. They
 * also cover how wincomponents and DLL overrides merge and how redist names map to components.
 * Finally, a cabinet inside an installer is located, sliced out, cleaned of a duplicate name and
 * unpacked. Each test builds its own files, so none depends on another.
 */
package app.jalmetra.utils

import app.jalmetra.gamefixes.CabArchive
import app.jalmetra.gamefixes.LibarchiveCabEntryExtractor
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The rules a game's redistributables are found and read by. Run in Robolectric's sandbox, as the
 * launch test is: 7-Zip-JBinding's native library loads once, in the class loader that loads it first.
 */
@RunWith(RobolectricTestRunner::class)
class RedistRulesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun aScriptsInstallersAreTheOnesItNamesInItsFolderAndNoneOutsideIt() {
        // Two executables lie in the script's folder tree, while outside.exe sits one level above
        // it.
        val dir = tmp.newFolder("redist")
        File(dir, "VC/VC_Redist.x64.exe").apply { parentFile!!.mkdirs(); writeText("MZ") }
        File(dir, "oalinst.exe").writeText("MZ")
        File(tmp.root, "outside.exe").writeText("MZ")
        // The script names the x64 installer in lowercase through %~dp0, then a parent-relative
        // exe and an absolute C: path, in CRLF lines.
        val script = File(dir, "install.cmd").apply {
            writeText("start /wait \"%~dp0vc\\vc_redist.x64.exe\" /q\r\n..\\outside.exe\r\nC:\\windows\\x.exe\r\n")
        }
        val targets = RedistInstallerExtractor.scriptTargets(script)
        // The found file keeps its on-disk name "VC_Redist.x64.exe", and neither the
        // parent-relative nor the absolute name is returned.
        assertEquals(listOf("VC_Redist.x64.exe", "oalinst.exe"), targets.map { it.name })
        // A script in a list of installers stands for what it names.
        assertEquals(targets, RedistInstallerExtractor.expandInstallers(listOf(script)))
    }

    @Test
    fun aSteamInstallScriptRunsItsProcessesInTheirOrder() {
        val game = tmp.newFolder("game")
        val dir = File(game, "_CommonRedist/vcredist/2022").apply { mkdirs() }
        File(dir, "VC_redist.x86.exe").writeText("MZ")
        File(dir, "VC_redist.x64.exe").writeText("MZ")
        File(dir, "installscript.vdf").writeText(
            """
            "InstallScript"
            {
                "Run Process"
                {
                    "VCRedist"
                    {
                        "process 2" "%INSTALLDIR%\\_CommonRedist\\vcredist\\2022\\VC_redist.x64.exe"
                        "process 1" "%INSTALLDIR%\\_CommonRedist\\vcredist\\2022\\vc_redist.x86.exe"
                        "process 3" "%INSTALLDIR%\\_CommonRedist\\vcredist\\2022\\missing.exe"
                        "command 1" "/q"
                    }
                }
            }
            """.trimIndent(),
        )
        val steps = SteamInstallScriptRegistry.runProcessSteps(game, null)
        // Steps come in process-number order, not file order; the lowercase x86 name still finds
        // the file on disk, and missing.exe yields a step with a null file.
        assertEquals(listOf("VC_redist.x86.exe", "VC_redist.x64.exe", null), steps.map { it.file?.name })
        // "command 1" belongs to the first step, the x86 one.
        assertEquals("/q", steps.first().command)
    }

    @Test
    fun wincomponentsGainWhatIsMissingAndKeepTheRest() {
        // vcrun2010=0 becomes =1, direct3d=1 is kept as it was, and physx is appended at the end.
        assertEquals("direct3d=1,vcrun2010=1,physx=1", SteamRedistDepots.mergeComponents("direct3d=1,vcrun2010=0", setOf("vcrun2010", "physx")))
        // A list without OpenAL gets ";openal32=n,b" appended; one already naming OpenAL32 is
        // returned as given.
        assertEquals("a=1;openal32=n,b", OpenALRedist.mergeDllOverride("a=1"))
        assertEquals("OpenAL32=b", OpenALRedist.mergeDllOverride("OpenAL32=b"))
        val mapping = RedistMapping.of(listOf("MSVC2017_x64", "DirectX", "DotNet4"))
        // The two known names give three components between them, and DotNet4, which maps to none,
        // is reported rather than dropped.
        assertEquals(setOf("vcrun2022", "direct3d", "xaudio"), mapping.components)
        assertEquals(listOf("DotNet4"), mapping.unmapped)
    }

    @Test
    fun aCabinetInsideAnInstallerUnpacksWithAnAliasedNameKeptOnce() {
        // The 20-byte prefix holds "MSCF" at offset 3 with no valid header there, so the only
        // location is the real cabinet at 20; its table lists a.dll and A.DLL, equal but for case.
        val installer = tmp.newFile("setup.exe").apply {
            writeBytes("MZ-MSCF-not-a-header".toByteArray() + cabinet("a.dll" to "first".toByteArray(), "A.DLL" to "second".toByteArray(), "b.dll" to "bee".toByteArray()))
        }
        val location = CabArchive.locateAll(installer).single()
        assertEquals(20L, location.offset)
        val cab = File(tmp.root, "slice.cab")
        CabArchive.slice(installer, location, cab)
        // true means the file table was changed.
        assertTrue(CabArchive.normalizeFileTable(cab))
        val members = LibarchiveCabEntryExtractor.extractAll(cab, tmp.newFolder("out"), Long.MAX_VALUE)
        // Only the first spelling of the aliased name is kept, and b.dll stays last with its own
        // bytes.
        assertEquals(listOf("a.dll", "b.dll"), members.map { it.first })
        assertArrayEquals("bee".toByteArray(), members.last().second.readBytes())
    }
}
