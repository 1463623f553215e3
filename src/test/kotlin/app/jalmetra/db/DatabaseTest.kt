/*
 * Tests the app's database through the paths the app takes. DatabaseModule.provideDatabase opens
 * it, and PluviaApp, SteamService and NexusModManager hand out its DAOs. One test writes rows and
 * reads them back through each DAO family. The other turns a version-30 file into a version-29 one
 * and reopens it, checking that the migration keeps the rows. After each test, close() shuts the
 * last database opened and deletes its file, so the next test starts empty.
 */
package app.jalmetra.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.data.AppInfo
import app.jalmetra.data.EpicGame
import app.jalmetra.data.GOGGame
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModPlacementRecipe
import app.jalmetra.data.SteamLicense
import app.jalmetra.PluviaApp
import app.jalmetra.di.DatabaseModule
import app.jalmetra.mods.NexusModManager
import app.jalmetra.service.SteamService
import `in`.dragonbra.javasteam.enums.ELicenseFlags
import `in`.dragonbra.javasteam.enums.ELicenseType
import `in`.dragonbra.javasteam.enums.EPaymentMethod
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Date
import java.util.EnumSet

/** The database as the app opens it (DatabaseModule) and injects it. */
@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val module = DatabaseModule()
    /**
     * The database the test last opened, or null if it opened none; close() shuts whatever this
     * holds.
     */
    private var db: PluviaDatabase? = null

    /**
     * Opens through the module's provider, as the app does, and remembers the result in db.
     */
    private fun open() = module.provideDatabase(context).also { db = it }

    @After
    fun close() {
        db?.close()
        // Deleting the file keeps one test's rows and schema out of the next test.
        context.deleteDatabase(PluviaDatabase.DATABASE_NAME)
    }

    /** Through the DAOs the app's graph injects: the app's own fields, the Steam service's and the mods' entry point. */
    @Test
    fun eachDaoFamilyReadsBackWhatItWrote() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<PluviaApp>()
        // create() runs the service's onCreate, so its injected db and licenseDao are set. Its
        // database is kept in db so that close() shuts it.
        val steam = Robolectric.buildService(SteamService::class.java).create().get()
        db = steam.db
        val apps = app.appInfoDao
        // downloadedDepots is a list column; reading back the same list shows that it round-trips
        // through its stored form.
        apps.insert(AppInfo(id = 440, isDownloaded = true, downloadedDepots = listOf(441, 442)))
        assertEquals(listOf(441, 442), apps.get(440)!!.downloadedDepots)

        val licenses = steam.licenseDao
        // The license's first value, 7, is the key the lookups below match on.
        val license = SteamLicense(
            7, 1, Date(1000), Date(2000), 0, 0, EPaymentMethod.CreditCard, EnumSet.of(ELicenseFlags.Renew),
            "", ELicenseType.SinglePurchase, 0, 5L, listOf(9), 0, listOf(440), listOf(441),
        )
        licenses.insertAll(listOf(license))
        // findLicenses returns the stored licenses whose key is in the list. 8 was never stored,
        // so only license 7 comes back.
        assertEquals(license, licenses.findLicenses(listOf(7, 8)).single())
        // findStaleLicences given only 8 returns license 7, so it yields stored licenses whose key
        // is not in the list.
        assertEquals(listOf(license), licenses.findStaleLicences(listOf(8)))

        // A catalog refresh keeps what only the device knows: the install and play time.
        val gog = app.gogGameDao
        gog.insert(GOGGame(id = "1", title = "Old", isInstalled = true, installPath = "/games/1", playTime = 60))
        // The upsert takes the new title but keeps the existing row's install path, installed flag
        // and play time. Game 2 is new and not installed, so "1" is the only installed id.
        gog.upsertPreservingInstallStatus(listOf(GOGGame(id = "1", title = "New"), GOGGame(id = "2", title = "Other")))
        val refreshed = gog.getById("1")!!
        assertEquals("New" to "/games/1", refreshed.title to refreshed.installPath)
        assertEquals(60L, refreshed.playTime)
        assertEquals(listOf("1"), gog.getInstalledGames().map { it.id })

        // Installed Epic games list base games only, not DLC.
        val epic = app.epicGameDao
        epic.insertAll(
            listOf(
                EpicGame(catalogId = "c1", appName = "a1", title = "Game", isInstalled = true),
                EpicGame(catalogId = "c2", appName = "a2", title = "Dlc", isInstalled = true, isDLC = true, baseGameAppName = "c1"),
            ),
        )
        // The DLC row is marked installed as well, so a single title shows that DLC rows are left
        // out.
        assertEquals(listOf("Game"), epic.getInstalledGames().map { it.title })

        // The Amazon row is written as raw SQL through the open helper. The DAO then has to map
        // those columns back, product_id included.
        steam.db.openHelper.writableDatabase.execSQL(
            "INSERT INTO amazon_games (product_id, title, is_installed, install_path, art_url, purchased_date, product_json) " +
                "VALUES ('amzn1', 'Amazon Game', 1, '/games/a', '', '', '{}')",
        )
        assertEquals(listOf("amzn1"), app.amazonGameDao.getInstalledGames().map { it.productId })

        // A mod's placement goes with its install (foreign key cascade).
        val mods = NexusModManager.dao(app)
        mods.upsertInstall(modInstall("m1"))
        mods.replaceRecipes("m1", listOf(ModPlacementRecipe(0, "m1", "Data", "game", "", "", "COPY", 0, false, true)))
        // One recipe exists before the delete and none after. Only deleteInstall runs between the
        // two checks, so removing the install took its recipes with it.
        assertEquals(1, mods.getRecipesForInstall("m1").size)
        mods.deleteInstall("m1")
        assertTrue(mods.getRecipesForInstall("m1").isEmpty())
        assertNull(mods.getInstall("m1"))
    }

    @Test
    fun version29FileMigratesTo30KeepingItsRows() = runBlocking {
        // Writes a row under the current schema and closes the database, so the raw SQLite handle
        // below has the file to itself.
        open().also { module.provideGOGGameDao(it).insert(GOGGame(id = "1", title = "Kept")) }.close()
        // Make the file a version-29 database: one column and one table fewer.
        val path = context.getDatabasePath(PluviaDatabase.DATABASE_NAME).path
        SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE).use {
            // Dropping the column and the table, and setting the file's version to 29, leaves the
            // schema a version-29 file has.
            it.execSQL("ALTER TABLE gog_games DROP COLUMN installed_dlc_ids")
            it.execSQL("DROP TABLE mod_overwrite_manifest")
            it.version = 29
        }
        // Opening through the module again finds version 29 and runs the migration to 30.
        val db = open()
        val game = module.provideGOGGameDao(db).getById("1")!!
        // The re-added installed_dlc_ids column reads as an empty list for the old row.
        assertEquals("Kept" to emptyList<String>(), game.title to game.installedDlcIds)
        // The recreated manifest table exists and is empty.
        assertTrue(module.provideModDao(db).getOverwriteManifests("none").isEmpty())
    }

    /**
     * A ModInstall with fixed values, except for its id and its folder, /mods/<id>, which is
     * derived from the id.
     */
    private fun modInstall(id: String) = ModInstall(
        id, "440", "LOCAL_FILES", null, null, null, "Mod", "mod.zip", "1", 10, "", "/mods/$id", true,
        "APPLIED", 0, 0, 0, "{}", "",
    )
}
