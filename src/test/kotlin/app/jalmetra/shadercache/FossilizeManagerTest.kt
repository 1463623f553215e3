package app.jalmetra.shadercache

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.PrefManager
import app.jalmetra.api.ApiResult
import app.jalmetra.api.ShaderCacheApi
import app.jalmetra.utils.ContainerUtils
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.BackendStandIn
import java.io.File
import java.security.MessageDigest

/** The shared shader cache against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class FossilizeManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = BackendStandIn.start().also { PrefManager.apiBaseUrl = it.baseUrl }

    @After
    fun stop() = server.close()

    /** A Fossilize database with one 4-byte entry. */
    private fun foz(): ByteArray {
        // The first 40 header bytes hold the entry's name as ASCII hex, which is the name later
        // read back from uploaded.foz.
        val header = ByteArray(56)
        "0123456789abcdef0123456789abcdef01234567".toByteArray().copyInto(header)
        // The 4 matches the four payload bytes appended after the header.
        header[40] = 4
        // The layout is FozArchive's own header constant, then the 56-byte entry header, then the
        // 4-byte payload.
        return FozArchive.HEADER + header + byteArrayOf(1, 2, 3, 4)
    }

    @Test
    fun aRecordedSessionIsUploadedAndServedBackAsThePool() = runBlocking {
        // The container's variant is saved to the stored container before the upload is started.
        val container = ContainerUtils.getContainer(context, "STEAM_440").apply {
            containerVariant = "bionic"
            saveData()
        }
        // The pool is fetched by this key later, and its dxvk value is the map key that pools come
        // back under.
        val key = ShaderCacheKey("steam:440", "dxvk-2.3.1", null)
        // A recorded session is a folder under .cache/fossilize/record in the container's root,
        // holding key.json and the .foz database.
        val session = File(container.rootDir, ".cache/fossilize/record/session-1").apply { mkdirs() }
        File(session, "key.json").writeText(
            JSONObject().put("game", key.game).put("dxvk", key.dxvk).put("driver", "turnip:1").toString(),
        )
        val database = File(session, "steam.foz").apply { writeBytes(foz()) }
        // This is the SHA-256 of the database as written, as lowercase hex. Each byte gives two
        // digits, so the 32 bytes give 64 characters. It is compared with the served pool and with
        // the downloaded file.
        val sha = MessageDigest.getInstance("SHA-256").digest(database.readBytes()).joinToString("") { "%02x".format(it) }

        // The device is online: its network reaches the internet (WorkManager waits for that).
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // Both INTERNET and VALIDATED are set on the active network, so the network counts as
        // reaching the internet.
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().apply {
                shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            },
        )
        // As a game's session ends: the upload is left to WorkManager.
        FossilizeManager.uploadPendingAsync(context, container, null)
        // An uploaded database leaves the device; its entries are kept as uploaded.
        val deadline = System.currentTimeMillis() + 30_000
        // The loop ends once the database file is deleted, which is the sign that the upload
        // finished, or once 30 s have passed.
        while (database.exists() && System.currentTimeMillis() < deadline) {
            // WorkManager hands the work on through the main thread.
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep gives the worker's background threads time to run between idles.
            Thread.sleep(50)
        }
        // This fails if the deadline passed with the database still on disk.
        assertFalse(database.exists())
        // uploaded.foz now lists exactly the one entry name from foz().
        assertEquals(setOf("0123456789abcdef0123456789abcdef01234567"), FozArchive.names(File(container.rootDir, ".cache/fossilize/uploaded.foz")))

        // The cast throws unless fetchPools succeeded, and getValue throws if no pool exists for
        // "dxvk-2.3.1".
        val pool = (ShaderCacheApi.fetchPools(key) as ApiResult.Success).data.getValue("dxvk-2.3.1")
        // The served pool must carry the local database's hash and count its single entry.
        assertEquals(sha to 1L, pool.sha256 to pool.entries)
        val download = File(context.cacheDir, "pool.part")
        // downloadPool writes to pool.part and returns the hash of what it received, which must
        // equal the uploaded database's hash.
        assertEquals(sha, (ShaderCacheApi.downloadPool(pool, download) as ApiResult.Success).data)
    }
}
