/*
 * Drives the local mod pipeline against a throwaway game folder and the app's real database,
 * calling the same entry points the mods dialog calls. import zips the given entries and imports
 * them as a local archive for app "STEAM_1". recipe maps the whole mod, minus its top folder, onto
 * the game root. apply first builds the reviewed plan from that recipe and then deploys it. Tests
 * compare snapshot() before and after to prove a removal or rollback restored the folder byte for
 * byte. After each test, clean deletes the game folder and the database, so installs and profiles
 * never carry over.
 */
package app.jalmetra.mods

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModInstallStatus
import app.jalmetra.data.ModPlacementMode
import app.jalmetra.data.ModPlacementRecipe
import app.jalmetra.db.PluviaDatabase
import app.jalmetra.zipUri
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The mod manager as the mods dialog calls it: a local zip imported, deployed into the game's folder, disabled and removed. */
@RunWith(RobolectricTestRunner::class)
class ModManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * JUnit builds a new instance for each test, so every test starts from this folder: a
     * readme.txt plus data/base.pak, which the mods overwrite or sit beside.
     */
    private val game = File(context.cacheDir, "game").apply {
        mkdirs()
        File(this, "readme.txt").writeText("original readme")
        File(this, "data/base.pak").apply { parentFile!!.mkdirs() }.writeText("base")
    }
    private val dao = NexusModManager.dao(context)

    @After
    fun clean() {
        // Dropping the database file removes every install, recipe and profile row the test
        // created.
        game.deleteRecursively()
        context.deleteDatabase(PluviaDatabase.DATABASE_NAME)
    }

    /**
     * invariantSeparatorsPath keys each file by a '/'-separated path, and the value is its full
     * text, so any extra, missing or changed file makes two snapshots differ.
     */
    private fun snapshot(): Map<String, String> =
        game.walkTopDown().filter { it.isFile }.associate { it.relativeTo(game).invariantSeparatorsPath to it.readText() }

    private fun import(vararg entries: Pair<String, Any>): ModInstall = importFrom(zipUri(context.cacheDir, *entries))

    private fun importFrom(uri: android.net.Uri): ModInstall = runBlocking {
        // The nanoTime suffix gives each import its own request id, so a test can import several
        // archives.
        val request = LocalModImportRequest("local-${System.nanoTime()}", "STEAM_1", LocalModSourceType.ARCHIVE, "Mod", "mod.zip", "1", 0)
        NexusModManager.importLocalMod(context, request, listOf(uri)) {}
    }

    /** The whole mod, less its top folder, written over the game's root. */
    private fun recipe(install: ModInstall) = ModPlacementRecipe(
        installId = install.installId, sourceSubpath = "", targetRoot = "GAME_DIR", targetRelativePath = "",
        targetFileName = "", mode = ModPlacementMode.OVERWRITE_COPY.name, stripPrefixSegments = 1,
        includeSourceDirectory = false, enabled = true,
    )

    /**
     * allowOverwrite is true so the game's existing readme can be replaced, and hook receives
     * every checkpoint the deployment passes.
     */
    private fun apply(install: ModInstall, hook: (ModDeploymentCheckpoint) -> Unit = {}) = runBlocking {
        val recipe = recipe(install)
        // The dialog deploys the plan its preview showed (as NexusModsPreview makes it).
        val reviewed = ModMaterializer.materializationPlan(install, listOf(recipe), game, null, false).reviewedPlan
        NexusModManager.applyInstall(
            context, install, listOf(recipe), game, null, allowOverwrite = true, saveLastPlacement = true,
            preserveStatusOnError = false, profileId = "default", priority = 0, reviewedPlan = reviewed, checkpointHook = hook,
        )
    }

    @Test
    fun zipModDeploysIntoTheGameAndRemovingItRestoresTheFolder() = runBlocking {
        val before = snapshot()
        val install = import("MyMod/readme.txt" to "modded readme", "MyMod/data/new.pak" to "new")
        // An import alone only extracts the mod; the status becomes APPLIED only after
        // applyInstall.
        assertEquals(ModInstallStatus.READY.name, dao.getInstall(install.installId)!!.status)

        val result = apply(install)
        assertTrue(result.errors.toString(), result.errors.isEmpty())
        assertEquals("modded readme", File(game, "readme.txt").readText())
        assertEquals("new", File(game, "data/new.pak").readText())
        assertEquals(ModInstallStatus.APPLIED.name, dao.getInstall(install.installId)!!.status)
        // Placed again, its own files are no game files to keep: the removal still takes them out.
        apply(install)

        // The true flag and the game folder let the deletion remove the deployed files, and the
        // returned list names any file it chose to keep.
        val skipped = NexusModManager.deleteInstall(context, dao.getInstall(install.installId)!!, true, game, null)
        assertEquals(emptyList<String>(), skipped)
        // An equal snapshot proves readme.txt was restored from its backup and data/new.pak was
        // removed.
        assertEquals(before, snapshot())
        assertNull(dao.getInstall(install.installId))
    }

    @Test
    fun deployThatFailsHalfWayRollsBackAndLeavesTheGameAsItWas() = runBlocking {
        // A folder stands where the mod's second file would go, so its copy fails after the first.
        File(game, "data/z.pak/keep").apply { parentFile!!.mkdirs() }.writeText("dir")
        val before = snapshot()
        // Entries are listed in the order a.pak, z.pak, readme.txt, so a.pak has been copied by
        // the time z.pak hits the blocking folder.
        val install = import("Mod/data/a.pak" to "a", "Mod/data/z.pak" to "z", "Mod/readme.txt" to "modded")
        val steps = mutableListOf<ModDeploymentCheckpoint>()

        val result = apply(install) { steps += it }

        // Errors are keyed by target path, so the failed copy shows up under a key ending in
        // z.pak.
        assertTrue(result.errors.keys.any { it.endsWith("z.pak") })
        assertEquals(ModDeploymentCheckpoint.ROLLED_BACK, steps.last())
        assertEquals(before, snapshot())
        // The rollback removes a.pak even though its own copy succeeded.
        assertFalse(File(game, "data/a.pak").exists())
        assertEquals(ModInstallStatus.ERROR.name, dao.getInstall(install.installId)!!.status)
    }

    @Test
    fun disablingKeepsAFileTheUserChangedAndReportsIt() = runBlocking {
        val install = import("Mod/readme.txt" to "modded readme", "Mod/extra.ini" to "x=1")
        apply(install)
        // The user changes extra.ini after deployment, so it no longer matches what the mod placed
        // there.
        File(game, "extra.ini").writeText("x=2")

        val skipped = NexusModManager.disableInstall(context, dao.getInstall(install.installId)!!, true, game, null)

        // The edited file is reported by its absolute path and kept, while the untouched readme
        // goes back to its backed-up original.
        assertEquals(listOf(File(game, "extra.ini").absolutePath), skipped)
        assertEquals("x=2", File(game, "extra.ini").readText())
        assertEquals("original readme", File(game, "readme.txt").readText())
        val row = dao.getInstall(install.installId)!!
        assertEquals(ModInstallStatus.DISABLED.name to false, row.status to row.enabled)
    }

    @Test
    fun sameArchiveImportedTwiceIsRefused() {
        // The same archive picked twice.
        val archive = zipUri(context.cacheDir, "Mod/a.txt" to "a")
        val first = importFrom(archive)
        // The second import throws DuplicateLocalModContentException, which carries the install
        // already made from the same archive.
        val error = runCatching { importFrom(archive) }.exceptionOrNull()
        assertEquals(first.installId, (error as DuplicateLocalModContentException).existingInstall.installId)
        assertEquals(1, runBlocking { dao.getInstallsForApp("STEAM_1") }.size)
    }

    @Test
    fun fomodInstallsOnlyTheChosenOptionsFiles() = runBlocking {
        // The installer always places Core.esp, offers one exactly-one choice between 1K and 4K
        // folders that each set the flag "size", and adds big.ini only when size is "4k". Core.esp
        // is declared as "core\Core.esp" while the archive stores "Core/core.esp", so a deployment
        // without errors shows the source is matched across separator and case.
        val config = """<?xml version="1.0" encoding="utf-8"?>
            <config><moduleName>Textures</moduleName>
              <requiredInstallFiles><file source="core\Core.esp" destination="Core.esp"/></requiredInstallFiles>
              <installSteps><installStep name="Size"><optionalFileGroups>
                <group name="Resolution" type="SelectExactlyOne"><plugins>
                  <plugin name="1K"><description>Small</description><files><folder source="1k" destination="textures"/></files>
                    <conditionFlags><flag name="size">1k</flag></conditionFlags><typeDescriptor><type name="Optional"/></typeDescriptor></plugin>
                  <plugin name="4K"><description>Big</description><files><folder source="4k" destination="textures"/></files>
                    <conditionFlags><flag name="size">4k</flag></conditionFlags><typeDescriptor><type name="Optional"/></typeDescriptor></plugin>
                </plugins></group>
              </optionalFileGroups></installStep></installSteps>
              <conditionalFileInstalls><patterns><pattern>
                <dependencies><flagDependency flag="size" value="4k"/></dependencies>
                <files><file source="extra\big.ini" destination="big.ini"/></files>
              </pattern></patterns></conditionalFileInstalls>
            </config>"""
        val install = import(
            "Pack/fomod/ModuleConfig.xml" to config, "Pack/Core/core.esp" to "core",
            "Pack/1k/sky.dds" to "small sky", "Pack/4k/sky.dds" to "big sky", "Pack/extra/big.ini" to "big",
        )
        // As the dialog reads a mod (refreshEntries) and applies its choices.
        val root = File(install.extractedPath)
        // The module config is looked up under the extracted root, where it sits at
        // Pack/fomod/ModuleConfig.xml.
        val installer = FomodParser.parse(FomodInstallerDetector.moduleConfigFile(root)!!, root)
        val environment = FomodEnvironmentSnapshotBuilder.build(installer, "Textures Game", game, null)
        // Group 0 of step 0 is the Resolution group, and plugin index 1 in it is "4K", so this
        // picks the big textures and sets size to 4k.
        val chosen = mapOf(FomodRecipeGenerator.groupKey(0, 0) to setOf(FomodRecipeGenerator.pluginKey(0, 0, 1)))
        val fomod = FomodRecipeGenerator.generate(installer, root, chosen, environment, "GAME_DIR", "Data")
        assertEquals(0, fomod.unsupportedCount)

        // No recipes are passed; the FOMOD plan alone says what to place, and saveLastPlacement is
        // false.
        val result = NexusModManager.applyInstall(
            context, install, emptyList(), game, null, true, false, false, "default", 0, fomod.plan, null,
        )

        assertTrue(result.errors.toString(), result.errors.isEmpty())
        // Windows paths ignore case: the game's own "data" folder is its data folder.
        assertEquals("big sky", File(game, "data/textures/sky.dds").readText())
        // big.ini is present because the 4k flag fired its condition, base.pak is the game's own
        // file, and only one textures folder exists because both options target it.
        assertEquals(listOf("Core.esp", "base.pak", "big.ini", "textures"), File(game, "data").list()!!.sorted())
    }

    @Test
    fun bethesdaPluginsAreDetectedDiagnosedAndTheirOrderSaved() = runBlocking {
        File(game, "Data/Skyrim.esm").apply { parentFile!!.mkdirs() }.writeText("base")
        val prefix = File(context.cacheDir, "prefix").path
        // pluginFiles gives the state file to read and the target file to write for this game and
        // source under the prefix.
        val files = BethesdaPluginManager.pluginFiles(prefix, BethesdaGame.SKYRIM_SPECIAL_EDITION, app.jalmetra.data.GameSource.STEAM)!!
        // The state file starts with a comment line and one enabled plugin, with Windows line
        // endings.
        files.stateFile.apply { parentFile!!.mkdirs() }.writeText("# game\r\n*Other.esp\r\n")
        // A plugin header (TES4, 24 bytes) naming two masters, one of which the game lacks.
        fun sub(type: String, data: ByteArray) =
            type.toByteArray() + byteArrayOf((data.size and 255).toByte(), (data.size shr 8).toByte()) + data
        // Each subrecord is a 4-byte type, a 16-bit little-endian length and its data, so HEDR
        // takes 18 bytes, MAST "Skyrim.esm\0" 17 and MAST "Missing.esm\0" 18, for a body of 53.
        val body = sub("HEDR", ByteArray(12)) + sub("MAST", "Skyrim.esm\u0000".toByteArray()) + sub("MAST", "Missing.esm\u0000".toByteArray())
        // Only the low byte of the body size is written, which holds while the body is under 256
        // bytes. With 4 + 4 + 16 bytes, the header reaches its 24.
        val header = "TES4".toByteArray() + byteArrayOf(body.size.toByte(), 0, 0, 0) + ByteArray(16)
        val install = import("Mod/Data/MyMod.esp" to header + body)
        apply(install)

        // Detection uses the deployed install and its ownership record to find the plugin this mod
        // placed.
        val detected = BethesdaPluginManager.detectPlugins(
            files.stateFile, listOf(dao.getInstall(install.installId)!!), emptyMap(),
            mapOf(install.installId to ModOwnershipStore.read(NexusModManager.cacheRoot(context, "STEAM_1"), install.installId)!!),
            game, prefix, true, emptyMap(),
        )
        assertEquals(listOf("MyMod.esp" to true), detected.map { it.fileName to it.enabled })
        BethesdaPluginManager.updateManagedPluginsTxt(files.targetFile, detected, BethesdaGame.SKYRIM_SPECIAL_EDITION, game, files.stateFile)
        // The existing Other.esp keeps its place and MyMod.esp is appended after it. Lines are
        // trimmed because of the CRLF endings.
        assertEquals(listOf("*Other.esp", "*MyMod.esp"), files.targetFile.readLines().map(String::trim).filter(String::isNotEmpty))

        val issues = diagnosePluginMasters(files.targetFile, detected, game, BethesdaGame.SKYRIM_SPECIAL_EDITION)
        // Skyrim.esm exists in the game's Data folder and Missing.esm does not, so the one issue
        // lists only the latter.
        assertEquals(listOf("Missing.esm"), issues.single().missing)
    }

    @Test
    fun storageCleanupDropsWhatNothingNeedsAndKeepsTheRest() = runBlocking {
        val install = import("Mod/readme.txt" to "modded readme")
        apply(install)
        // Disabling restores the readme but leaves its backup behind, and the scan below counts
        // that backup as redundant.
        NexusModManager.disableInstall(context, dao.getInstall(install.installId)!!, true, game, null)
        val extracted = File(NexusModManager.cacheRoot(context, "STEAM_1"), "extracted")
        // An extracted folder that no install row points to, holding 5 bytes.
        val orphan = File(extracted, "gone").apply { mkdirs() }.also { File(it, "f").writeText("12345") }
        // A staging folder with a .tmp name, holding 1 byte.
        val staged = File(extracted, "resuming.tmp").apply { mkdirs() }.also { File(it, "f").writeText("1") }
        // The interrupted import's copy of its archive, which it goes on from, stays too.
        val partial = NexusModManager.partialFileFor(File(install.archivePath)).apply { writeText("123") }
        // A second row in IMPORTING status with a different archive hash stands for the
        // interrupted import that still needs the staging folder and the partial file.
        dao.upsertInstall(install.copy(installId = "resuming", status = ModInstallStatus.IMPORTING.name, archiveSha256 = "other"))

        // The disabled mod's backup of the original readme is no longer needed.
        val breakdown = scanStorageForApp(context, "STEAM_1")
        // Only the orphan's 5 bytes count as disposable; the 1 staged byte and the 3 partial bytes
        // are excluded.
        assertEquals(5L, breakdown.disposableCacheBytes)
        assertEquals(1, breakdown.redundantBackupCount)
        // The reclaimed size is the backup of "original readme", 15 bytes.
        assertEquals("original readme".length.toLong(), cleanupRedundantBackupsForApp(context, "STEAM_1").reclaimedBytes)
        assertEquals(0, scanStorageForApp(context, "STEAM_1").redundantBackupCount)

        assertEquals(5L, NexusModManager.cleanupOrphanedFilesForApp(context, "STEAM_1").reclaimedBytes)
        assertFalse(orphan.exists())
        assertTrue(staged.isDirectory)
        assertTrue(partial.isFile)
        // The disabled install keeps its extracted copy, since its row still needs it.
        assertTrue(File(install.extractedPath, "Mod/readme.txt").isFile)
    }

    @Test
    fun conflictsAreFoundBeforeADeployAndAMissingDeployedFileIsRepaired() = runBlocking {
        val install = import("Mod/readme.txt" to "modded readme", "Mod/new.txt" to "new")
        val recipe = recipe(install)
        // Before any deployment, only readme.txt already exists in the game, so it is the single
        // conflict; new.txt would be a new file.
        val conflicts = ModMaterializer.scanConflicts(install, listOf(recipe), game, "", null)
        assertEquals(listOf(File(game, "readme.txt").absolutePath), conflicts.map { it.targetPath })

        apply(install)
        File(game, "new.txt").delete()
        File(game, "readme.txt").writeText("edited by the user")
        val ownership = ModOwnershipStore.read(NexusModManager.cacheRoot(context, "STEAM_1"), install.installId)!!
        // The repair reuses the plan stored in the ownership record, not a fresh one.
        val repaired = repairMissingAppliedTargets(install, emptyList(), game, "", reviewedPlanOrNull(ownership)!!)

        // new.txt is recreated because it is missing, while readme.txt is present and is skipped
        // even though its content changed.
        assertEquals(1 to 1, repaired.filesCreated to repaired.filesSkipped)
        assertEquals("new", File(game, "new.txt").readText())
        assertEquals("edited by the user", File(game, "readme.txt").readText())
    }

    @Test
    fun switchingProfileSwapsTheDeployedMods() = runBlocking {
        val item = app.jalmetra.data.LibraryItem("STEAM_1", "Some Game")
        val first = import("A/a.txt" to "a")
        val second = import("B/b.txt" to "b")
        // Profile apply deploys from stored recipes, so each install gets its recipe in the
        // database first.
        listOf(first, second).forEach { install ->
            dao.replaceRecipes(install.installId, listOf(recipe(install)))
        }
        suspend fun applyActiveProfile() {
            // As the dialog's profile apply runs it: the plan, then the apply under the game's lock.
            val plan = app.jalmetra.ui.component.dialog.buildProfileOrderPlan(dao, item, context, "", game, emptyList(), emptySet())
            // A fresh BooleanRef is passed on every run of the work.
            app.jalmetra.ui.component.dialog.ProfileOrderGameLockWork(item, plan, kotlin.jvm.internal.Ref.BooleanRef(), game, "", context, emptyList()).execute()
        }
        // One install is enabled and the other disabled in the given profile.
        suspend fun enable(profile: app.jalmetra.data.ModProfile, on: ModInstall, off: ModInstall) =
            dao.upsertProfileInstallStates(listOf(
                app.jalmetra.data.ModProfileInstallState(profile.profileId, on.installId, "STEAM_1", true, 0, 0),
                app.jalmetra.data.ModProfileInstallState(profile.profileId, off.installId, "STEAM_1", false, 1, 0),
            ))

        val one = ModProfileManager.ensureActiveProfile(dao, "STEAM_1")
        enable(one, first, second)
        applyActiveProfile()
        assertEquals(true to false, File(game, "a.txt").exists() to File(game, "b.txt").exists())

        // The second profile is a copy of the first under a new id, stored as inactive and then
        // made the active one.
        val two = one.copy(profileId = "two", name = "Two", active = false)
        dao.upsertProfile(two)
        dao.setActiveProfile("STEAM_1", "two")
        enable(two, second, first)
        applyActiveProfile()
        // Switching undeploys a.txt and deploys b.txt.
        assertEquals(false to true, File(game, "a.txt").exists() to File(game, "b.txt").exists())
    }

    @Test
    fun healthCheckNamesTheRepairEachFaultNeeds() = runBlocking {
        val missing = import("A/a.txt" to "a")
        val under = import("B/shared.txt" to "b")
        // "under" and "over" both place shared.txt, and "over" is applied later, so its content
        // ends up on disk.
        val over = import("C/shared.txt" to "c")
        val untracked = import("D/d.txt" to "d")
        listOf(missing, under, over, untracked).forEach { apply(it) }
        // A deployed file that has gone missing leads to REAPPLY_MISSING.
        File(game, "a.txt").delete()
        // Deleting the ownership record leaves files that no record claims, which leads to
        // ADOPT_OWNERSHIP.
        ModOwnershipStore.delete(NexusModManager.cacheRoot(context, "STEAM_1"), untracked.installId)

        val report = NexusModManager.checkInstallHealthForApp(context, "STEAM_1", game, "")

        // "over" has no entry because its shared.txt is the one on disk; "under" lost its file to
        // it and needs REBUILD_PROFILE.
        assertEquals(
            mapOf(
                missing.installId to ModHealthAction.REAPPLY_MISSING,
                under.installId to ModHealthAction.REBUILD_PROFILE,
                untracked.installId to ModHealthAction.ADOPT_OWNERSHIP,
            ),
            report.issues.associate { it.installId to it.recommendedAction },
        )
    }

    @Test
    fun modsPlacingTheSameFileInAnotherCaseConflictAndTheHigherPriorityWins() = runBlocking {
        val item = app.jalmetra.data.LibraryItem("STEAM_1", "Some Game")
        val low = import("A/Data/Tex.dds" to "a")
        // The two paths differ only in case, so they name the same Windows file.
        val high = import("B/data/tex.DDS" to "b")
        listOf(low, high).forEach { install ->
            dao.replaceRecipes(install.installId, listOf(recipe(install)))
        }
        val installs = androidx.compose.runtime.mutableStateOf(dao.getInstallsForApp("STEAM_1"))

        val snapshot = app.jalmetra.ui.component.dialog.buildModDiagnosticsSnapshot(null, dao, item, context, game, "", installs)

        val conflict = snapshot.conflicts.single()
        val profile = ModProfileManager.ensureActiveProfile(dao, "STEAM_1")
        val priority = dao.getProfileInstallStates("STEAM_1", profile.profileId).associate { it.installId to it.priority }
        // The installs are sorted by ascending priority value, so the last one is the higher
        // priority.
        val byPriority = listOf(low.installId, high.installId).sortedBy { priority[it] }
        // The conflict lists its installs from lowest to highest priority and names the highest
        // one the winner.
        assertEquals(byPriority, conflict.installIds)
        assertEquals(byPriority.last(), conflict.winnerInstallId)
    }

    @Test
    fun automaticPlacementPutsABethesdaModInItsDataFolderAndLetsTheUserPickAVariant() = runBlocking {
        val item = app.jalmetra.data.LibraryItem("STEAM_1", "The Elder Scrolls V: Skyrim Special Edition")
        // The mod wraps its Data folder in a top folder, "MyMod v2", which placement must see
        // past.
        val install = import("MyMod v2/Data/MyMod.esp" to "plugin", "MyMod v2/Data/textures/a.dds" to "tex")
        val entries = NexusModManager.archiveEntries(install)

        // As the dialog's placement tab plans it.
        val result = app.jalmetra.ui.component.dialog.planNexusModsPlacement(item, entries, emptyMap(), null, false)
        val applied = NexusModManager.applyInstall(
            context, install, emptyList(), game, null, true, false, false, "default", 0, result.recommended!!.plan,
        )
        assertTrue(applied.errors.toString(), applied.errors.isEmpty())
        // Into the game's own "data" folder, though the mod names it "Data".
        assertEquals("plugin", File(game, "data/MyMod.esp").readText())
        assertEquals("tex", File(game, "data/textures/a.dds").readText())

        val variants = listOf(
            ModArchiveEntry("Pack/Light/Data/x.esp", false, 1), ModArchiveEntry("Pack/Dark/Data/x.esp", false, 1),
        )
        // Two folders each hold a Data tree, so without a choice the plan offers one option group
        // and gives no recommendation.
        val unchosen = app.jalmetra.ui.component.dialog.planNexusModsPlacement(item, variants, emptyMap(), null, false)
        assertEquals(setOf("Pack/Light/Data", "Pack/Dark/Data"), unchosen.optionGroups.single().options.toSet())
        assertNull(unchosen.recommended)
        val chosen = app.jalmetra.ui.component.dialog.planNexusModsPlacement(
            item, variants, mapOf(unchosen.optionGroups.single().id to "Pack/Dark/Data"), null, false,
        )
        // Once "Pack/Dark/Data" is chosen, its file maps to Data/x.esp, and the Light variant is
        // left out.
        assertEquals(listOf("Pack/Dark/Data/x.esp" to "Data/x.esp"), chosen.recommended!!.plan.files.map { it.sourceRelativePath to it.targetRelativePath })
    }

    @Test
    fun raisingAModInTheListGivesItTheHigherPriority() = runBlocking {
        val item = app.jalmetra.data.LibraryItem("STEAM_1", "Some Game")
        import("A/a.txt" to "a")
        import("B/b.txt" to "b")
        val installs = androidx.compose.runtime.mutableStateOf(dao.getInstallsForApp("STEAM_1"))
        val profile = ModProfileManager.ensureActiveProfile(dao, "STEAM_1")
        // States are created for both installs, so each has a priority to compare.
        ModProfileManager.ensureStatesForInstalls(dao, profile, installs.value)
        fun priorities() = runBlocking { dao.getProfileInstallStates("STEAM_1", profile.profileId).associate { it.installId to it.priority } }
        // low is the install with the smaller priority value, high the one with the larger.
        val (low, high) = priorities().entries.sortedBy { it.value }.map { it.key }

        // The list's up arrow on the lower mod, as the installed-mods list calls it.
        kotlinx.coroutines.coroutineScope {
            // A delta of -1 moves the lower mod up one place in the list.
            app.jalmetra.ui.component.dialog.MoveInstallPriorityAction(this, profile, dao, item, installs)(low, -1)
        }

        // After the move, the raised mod holds the larger priority value.
        assertTrue(priorities().getValue(low) > priorities().getValue(high))
    }

    @Test
    fun aModDeletedAfterTheListWasReadGetsNoStateInTheProfile() = runBlocking {
        val install = import("A/a.txt" to "a")
        val profile = ModProfileManager.ensureActiveProfile(dao, "STEAM_1")
        // The diagnostics read the list while "Manage mods" deleted the mod: the list still holds it.
        dao.deleteInstall(install.installId)
        // The stale list still names the deleted install, yet no profile state is created for it.
        ModProfileManager.ensureStatesForInstalls(dao, profile, listOf(install))
        assertTrue(dao.getProfileInstallStates("STEAM_1", profile.profileId).isEmpty())
    }
}
