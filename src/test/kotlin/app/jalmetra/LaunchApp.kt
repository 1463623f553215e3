package app.jalmetra

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.BackendStandIn
import java.io.File

/**
 * Starts the program the way Android does (the application, then the launcher activity) and writes
 * a PNG of the window, with the app backend's stand-in server running. Surefire's default includes skip it: run.sh names it.
 * -Dlaunch.route=<route> opens that destination, -Dlaunch.screenshot=<png> sets the output and
 * -Dlaunch.qualifiers=<qualifiers> the device (e.g. w411dp-h891dp-xxhdpi).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test
    fun launch() {
        System.getProperty("launch.qualifiers")?.takeIf { it.isNotBlank() }?.let { RuntimeEnvironment.setQualifiers(it) }
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        System.getProperty("launch.route")?.takeIf { it.isNotBlank() }?.let { intent.putExtra(MainActivity.EXTRA_ROUTE, it) }
        // The app's backend is the local stand-in for the whole run.
        val backend = BackendStandIn.start()
        PrefManager.apiBaseUrl = backend.baseUrl
        PrefManager.themeStoreBaseUrl = backend.themeStoreUrl
        PrefManager.gogApiBaseUrl = backend.gogApiUrl
        PrefManager.gogContentBaseUrl = backend.gogContentUrl
        PrefManager.gogAuthBaseUrl = backend.gogAuthUrl
        PrefManager.gogEmbedBaseUrl = backend.gogEmbedUrl
        PrefManager.gogCloudStorageBaseUrl = backend.gogCloudStorageUrl
        PrefManager.gogRemoteConfigBaseUrl = backend.gogRemoteConfigUrl
        PrefManager.gogGamesDbBaseUrl = backend.gogGamesDbUrl
        PrefManager.epicAuthBaseUrl = backend.epicAuthUrl
        PrefManager.epicLauncherBaseUrl = backend.epicLauncherUrl
        PrefManager.epicCatalogBaseUrl = backend.epicCatalogUrl
        PrefManager.steamStoreBaseUrl = backend.steamStoreUrl
        PrefManager.nexusApiBaseUrl = backend.nexusApiUrl
        PrefManager.nexusAuthBaseUrl = backend.nexusAuthUrl
        PrefManager.nexusWebBaseUrl = backend.nexusWebUrl
        PrefManager.steamCdnBaseUrl = "${backend.baseUrl}/steam-cdn"
        PrefManager.fileHostBaseUrl = backend.fileHostUrl
        // The Steam session signs in as the stand-in's account (it holds no games until some are published into it).
        PrefManager.steamApiBaseUrl = backend.steamApiUrl
        backend.steam.accountName = "player"
        // So does the Amazon session.
        PrefManager.amazonApiBaseUrl = backend.amazonApiUrl
        backend.amazon.accountName = "player"
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val view = controller.get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("launch.screenshot") ?: "target/screenshots/launch.png").absoluteFile
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("LAUNCHED ${MainActivity::class.java.name}; screenshot: $file")
        controller.pause().stop().destroy()
        backend.close()
    }
}
