package app.jalmetra

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import app.jalmetra.utils.ContainerUtils
import com.winlator.container.Container
import java.io.File

/**
 * Waits until the game session that Exit ends is over: its end runs off the main thread and hands
 * back to it, so real time passes between idles of the main looper.
 */
fun ComposeTestRule.awaitSessionEnd() {
    val deadline = System.currentTimeMillis() + 20_000
    while (PluviaApp.xEnvironment != null) {
        check(System.currentTimeMillis() < deadline) { "the session never ended" }
        Thread.sleep(100)
        waitForIdle()
    }
}

/** Code-map uploads on, and [appId]'s container under FEXCore 2508, whose installed pack has its offline compiler. */
fun fexCoreWithCompiler(context: Context, appId: String): Container {
    PrefManager.fexCodeMapUploadEnabled = true
    File(context.filesDir, "contents/fexcore/2508/system32/FEXOfflineCompiler64.exe").apply { parentFile!!.mkdirs(); writeText("MZ") }
    return ContainerUtils.getContainer(context, appId).apply { setEmulator("fexcore"); setFEXCoreVersion("2508"); saveData() }
}
