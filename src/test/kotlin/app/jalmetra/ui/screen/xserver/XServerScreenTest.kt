/*
 * Launches `MainActivity`, plays a custom game and inspects the running session through app-wide
 * hooks: `PluviaApp.xEnvironment`, the history in `BionicProgramLauncherComponent.runs()`,
 * `WinHandler`'s processes and the renderer. Input is captured by replacing the X server's input
 * event sink. `inQuickMenu` runs each body with the game up and its quick menu open. It then
 * presses Back twice and exits, so a body that opens a panel must leave one panel open at its end.
 * State shared across tests is reset by the tests: the Optimize card in `stop`, and the cpufreq
 * directory in the power test.
 */
package app.jalmetra.ui.screen.xserver

import android.content.ComponentCallbacks2
import android.content.pm.ActivityInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import app.jalmetra.MainActivity
import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.turnToLandscape
import app.jalmetra.fexCoreWithCompiler
import app.jalmetra.data.GyroSettings
import app.jalmetra.data.TouchGestureConfig
import app.jalmetra.inputcontrols.ControlProfileSection
import app.jalmetra.inputcontrols.ControlProfileService
import app.jalmetra.optimize.LadderState
import app.jalmetra.optimize.Metrics
import app.jalmetra.optimize.OptimizeController
import app.jalmetra.optimize.OptimizeLocalState
import app.jalmetra.optimize.OptimizeProfile
import app.jalmetra.optimize.OptimizeStore
import app.jalmetra.optimize.PendingRung
import app.jalmetra.optimize.ProfileLadder
import app.jalmetra.optimize.Rung
import app.jalmetra.powercontrol.PowerManager
import app.jalmetra.powercontrol.profiles.CpuGovernor
import app.jalmetra.steamcontroller.ScConfigStore
import app.jalmetra.steamcontroller.ScOutput
import app.jalmetra.steamcontroller.ScSource
import app.jalmetra.ui.screen.xr.ImmersiveXrActivity
import app.jalmetra.ui.screen.xr.windows.WindowsVrRuntimeConfig
import app.jalmetra.utils.ContainerUtils
import app.jalmetra.utils.CustomGameScanner
import app.jalmetra.openGameMenu
import app.jalmetra.tapWhenShown
import app.jalmetra.waitForText
import com.winlator.inputcontrols.InputControlsManager
import com.winlator.winhandler.WinHandler
import com.winlator.xenvironment.components.BionicProgramLauncherComponent
import com.winlator.xserver.Pointer
import com.winlator.xserver.XKeycode
import com.winlator.xserver.XServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import standin.BackendStandIn
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** Play: a game's page starts its session in its container, and Exit ends it with the after-exit steps. */
@RunWith(RobolectricTestRunner::class)
class XServerScreenTest {
    /**
     * No activity is launched by the rule. Each test writes its game first and then launches
     * `MainActivity` itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PluviaApp>()
    /**
     * Started fresh in `start` before each test and closed in `stop`.
     */
    private lateinit var server: BackendStandIn

    @Before
    fun start() {
        server = BackendStandIn.start()
        // Set before the activity launches, so the app calls this server.
        PrefManager.apiBaseUrl = server.baseUrl
    }

    @After
    fun stop() {
        // The card a judged session queues is app-wide; later tests start without one.
        OptimizeController.cardRequest.value = null
        // Closed after the card request is cleared.
        server.close()
    }

    /** A custom game in the app's folder; its id. */
    private fun addGame(exe: File): String {
        // Creates the game's folder, then a file beginning with "MZ" as its executable.
        exe.parentFile!!.mkdirs()
        exe.writeText("MZ")
        // `single` expects the game just written to be the only one in the library. Each test adds
        // one game, and a second would make this throw.
        return CustomGameScanner.scan(app).single().appId
    }

    /**
     * A folder named after the game inside the app's managed games root.
     */
    private fun gameFolder(name: String) = File(CustomGameScanner.managedRoot(app), name)

    /** Hands what the session's X server is sent to the recorders given. */
    private fun recordInput(
        onDelta: (Int, Int) -> Unit = { _, _ -> },
        onButton: (Pointer.Button, Boolean) -> Unit = { _, _ -> },
        onKey: (XKeycode, Int, Boolean) -> Unit = { _, _, _ -> },
    ) = PluviaApp.xEnvironment!!.xServer.setInputEventSink(object : XServer.InputEventSink {
        // Absolute moves are dropped. Only deltas, buttons and keys reach the recorders.
        override fun pointerMove(x: Int, y: Int) = Unit
        override fun pointerMoveDelta(dx: Int, dy: Int) = onDelta(dx, dy)
        override fun pointerButton(button: Pointer.Button, pressed: Boolean) = onButton(button, pressed)
        override fun keyPress(xKeycode: XKeycode, keysym: Int) = onKey(xKeycode, keysym, true)
        // A release carries no keysym, so the recorder gets 0.
        override fun keyRelease(xKeycode: XKeycode) = onKey(xKeycode, 0, false)
    })

    /** Plays [name]'s game, whose window is [exe], runs [inGame] with its quick menu open, then exits it. */
    private fun inQuickMenu(name: String, exe: String, inGame: (ActivityScenario<MainActivity>) -> Unit) {
        // The game's executable, as named by the caller, is also the window title the screen
        // shows.
        addGame(File(gameFolder(name), exe))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.tapWhenShown(name)
            // Play is tapped once the game's page is shown.
            compose.tapWhenShown(app.getString(R.string.play))
            // The game's window class is shown once the engine maps it, which means the session is
            // running.
            compose.waitForText(exe)
            // Back during play opens the quick menu.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            inGame(scenario)
            // Back closes the panel, then opens the quick menu again.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // Exit may sit below the fold of the quick menu.
            compose.onNodeWithText(app.getString(R.string.exit_game)).performScrollTo().performClick()
            // The game page's Delete action shows once the session has ended.
            compose.waitForText(app.getString(R.string.delete))
        }
    }

    @Test
    fun playStartsTheGameInItsContainerAndExitJudgesTheTrialOnIt() {
        val appId = addGame(File(gameFolder("Space Quest"), "sq.exe"))
        val container = ContainerUtils.getContainer(app, appId)
        // Saved to the container so the launch must carry it in the process environment.
        container.envVars = "DXVK_HUD=fps"
        container.saveData()
        // A goal with a rung on trial: the session that ends is judged for it.
        val rung = Rung.parse(JSONObject().put("rung_id", "cfg.res.s1").put("version", "2"))!!
        // The Balanced profile is active, and its ladder is trying one rung whose pending entry
        // has no result yet.
        OptimizeStore(container.rootDir).write(
            OptimizeLocalState(activeProfile = OptimizeProfile.BALANCED)
                .withLadder(OptimizeProfile.BALANCED, ProfileLadder(LadderState.TRYING, pending = PendingRung(rung, 0L, null, 0, emptyList()))),
        )
        // DXVK's state cache beside the game, its entries 100 bytes each.
        val stateCache = File(gameFolder("Space Quest"), "sq.dxvk-cache")
        // A 12-byte header and no entries yet, so the 300 bytes appended later are the only growth
        // the sampler sees.
        stateCache.writeBytes(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).put("DXVK".toByteArray()).putInt(7).putInt(100).array())

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.tapWhenShown("Space Quest")
            compose.tapWhenShown(app.getString(R.string.play))
            // The engine maps the game's window, which the screen shows.
            compose.waitForText("sq.exe")
            assertNotNull(PluviaApp.xEnvironment)
            val run = BionicProgramLauncherComponent.runs().last()
            // The command ends with the quoted path of the game's executable. The command itself
            // is the assertion's message.
            assertTrue(run.command, run.command.endsWith("sq.exe\""))
            assertTrue(run.environment.contains("DXVK_HUD=fps"))
            // The Wine prefix is the `.wine` folder inside the container's root.
            assertTrue(run.environment.contains("WINEPREFIX=${File(container.rootDir, ".wine").path}"))
            // The renderer presents frames while the session's metrics are sampled each second.
            repeat(30) {
                // `idleFor` moves the main looper on by 100 ms, and `Thread.sleep` gives
                // background threads the same real time. Thirty rounds give about three seconds of
                // frames and samples.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(100)
            }
            // The game compiles three pipelines into the cache, which the sampler has found by now;
            // Android reports the device short of memory.
            stateCache.appendBytes(ByteArray(300))
            // Delivers the critical trim level that the run record is expected to count once.
            app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
            // About 1.5 seconds more, so the grown cache and the trim event are sampled before the
            // exit.
            repeat(15) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(100)
            }

            // Back opens the quick menu; Exit ends the session and the page shows again.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText(app.getString(R.string.exit_game)).performScrollTo().performClick()
            compose.waitForText(app.getString(R.string.delete))
            // Exit tears the environment down, so the app-wide hook is cleared.
            assertNull(PluviaApp.xEnvironment)
            // Too short to judge: the rung stays on trial, and its card says so.
            compose.waitForText(app.getString(R.string.optimize_after_short))
        }
        // The run is in the container's history.
        val record = JSONObject(File(container.rootDir, ".jalmetra/runs").listFiles()!!.single().readText())
        // The record keeps the window class the screen showed.
        assertEquals("sq.exe", record.getString("main_window_class"))
        // The session's frames were sampled: its verdict knows the display's refresh rate.
        assertEquals(60.0, record.getJSONObject("perf_verdict").getDouble("refresh_hz"), 1.0)
        // The 300 appended bytes at 100 bytes an entry give 3 compiles, all in the first
        // five-minute window.
        assertEquals("[3]", record.getJSONObject("perf_verdict").getJSONArray("pipeline_compiles_by_5min").toString())
        // Its frames give the run's fps, steady and per five-minute window, which Optimize judges by.
        val metrics = Metrics.fromRun(record)
        assertTrue(metrics.steadyFps!! > 0)
        // The session is shorter than five minutes, so there is one window, and its fps is the
        // steady fps truncated to an integer.
        assertEquals(listOf(metrics.steadyFps!!.toInt()), metrics.fpsBy5Min)
        // The session's process telemetry counted the memory warning, which the verdict weighs.
        assertEquals(listOf(1, 1), listOf(record.getInt("low_memory_events"), record.getJSONObject("perf_verdict").getInt("trim_events")))
        // The record ties the run to the rung on trial by the rung's id.
        assertEquals("cfg.res.s1", record.getJSONObject("optimize_state").getString("template_id"))
        // Reads the Optimize state the session end wrote for this game.
        val state = runBlocking { OptimizeController.readState(app, appId) }!!
        assertEquals("short", state.card?.kind)
        // The rung is still pending, not promoted or dropped.
        assertEquals("cfg.res.s1", state.ladder(OptimizeProfile.BALANCED).pending?.rung?.rungId)
    }

    @Test
    fun openContainerStartsTheContainersDesktopInsteadOfTheGame() {
        addGame(File(gameFolder("Desk Quest"), "dq.exe"))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.openGameMenu("Desk Quest")
            compose.onNodeWithText(app.getString(R.string.option_open_container)).performClick()
            // The desktop is a system window, which the screen names nowhere: the engine is asked.
            compose.waitUntil(20_000) {
                // Waits for both a running environment and a last launched command ending in
                // `explorer.exe`, up to 20 seconds.
                PluviaApp.xEnvironment != null && BionicProgramLauncherComponent.runs().lastOrNull()?.command?.endsWith("explorer.exe\"") == true
            }
            // The screen's back action (the quick menu) takes hold once the screen has recomposed.
            compose.waitForIdle()
            // Back here is the quick menu, as in play.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText(app.getString(R.string.exit_game)).performScrollTo().performClick()
            compose.waitForText(app.getString(R.string.delete))
        }
    }

    @Test
    fun theCodeMapsALostSessionLeftAreCompiledBeforeTheGameStarts() {
        val appId = addGame(File(gameFolder("Map Quest"), "mq.exe"))
        // Turns on the app-wide code cache use preference, which this test does not set back.
        PrefManager.fexCodeCacheUseEnabled = true
        // Returns the game's container set up for FEXCore with its compiler.
        val container = fexCoreWithCompiler(app, appId)
        val driveC = File(container.rootDir, ".wine/drive_c")
        // Places the offline compiler executable where the container's system32 folder would hold
        // it.
        File(driveC, "windows/system32/FEXOfflineCompiler64.exe").apply { parentFile!!.mkdirs(); writeText("MZ") }
        // The executable's record, its library record with its path, then one block of it.
        val map = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN).putLong(-1).putInt(-17).putLong(0x1234)
            .putLong(-1).putInt(-1).putLong(0x1234).put("C:\\G\\mq.exe\u0000".toByteArray()).putLong(0x1234).putInt(0x40).array()
        // The map goes in the inbox folder under the container's Wine user's local app data.
        File(driveC, "users/xuser/AppData/Local/fex-emu/jalmetra/inbox/mq-1.bin").apply { parentFile!!.mkdirs(); writeBytes(map) }

        inQuickMenu("Map Quest", "mq.exe") {
            // The launcher's history of every command started so far, oldest first.
            val commands = BionicProgramLauncherComponent.runs().map { it.command }
            val compile = commands.indexOfLast { it.endsWith("compile.bat") }
            // The last `compile.bat` run must exist and come before the game's last launch. The
            // full command list is the assertion's message.
            assertTrue(commands.toString(), compile >= 0 && compile < commands.indexOfLast { it.endsWith("mq.exe\"") })
            // Wine runs the batch file the build wrote.
            assertTrue(File(driveC, commands[compile].substringAfter("C:\\").replace('\\', '/')).isFile)
        }
    }

    @Test
    fun theQuickMenusScreenEffectsReachTheRendererAndResetClearsThem() = inQuickMenu("Pixel Quest", "pq.exe") {
        compose.onNodeWithText(app.getString(R.string.screen_effects)).performClick()
        // The renderer of the session's X server view, read while the game runs.
        val renderer = PluviaApp.xServerView!!.renderer
        compose.onNodeWithText(app.getString(R.string.screen_effects_fxaa)).performClick()
        // Effects are applied asynchronously, so the test waits up to 20 seconds for the
        // renderer's flag.
        compose.waitUntil(20_000) { renderer.isEffectsRequireCompositor }
        // Reset may sit below the list of effects, so it is scrolled into view first.
        compose.onNodeWithText(app.getString(R.string.screen_effects_reset)).performScrollTo().performClick()
        compose.waitUntil(20_000) { !renderer.isEffectsRequireCompositor }
    }

    @Test
    fun theGamesProcessRunsOnTheContainersCpuList() {
        val appId = addGame(File(gameFolder("Core Quest"), "cq.exe"))
        // Saved before the game is played, so the launch reads it.
        ContainerUtils.getContainer(app, appId).apply { cpuList = "1,2"; saveData() }
        inQuickMenu("Core Quest", "cq.exe") {
            // `single` checks that exactly one process named cq.exe is running.
            val game = WinHandler.getActiveInstance()!!.processes.single { it.name == "cq.exe" }
            assertEquals(0b110, game.affinityMask)
        }
        // Checked after the helper's Exit: ending the session clears the active `WinHandler`.
        assertNull(WinHandler.getActiveInstance())
    }

    @Test
    fun aTouchGestureSetInTheQuickMenuIsKeptAndTheGamesTouchesFollowIt() {
        val appId = addGame(File(gameFolder("Touch Quest"), "tq.exe"))
        inQuickMenu("Touch Quest", "tq.exe") { scenario ->
            val input = mutableListOf<String>()
            // Records buttons by their full enum names, such as BUTTON_MIDDLE.
            recordInput(onButton = { button, pressed -> input += "$button $pressed" })
            // Two fingers tap: a right click at first; the gesture's action set to Middle click and saved.
            compose.onNodeWithText(app.getString(R.string.touch_gestures_title)).performClick()
            compose.onNodeWithText(app.getString(R.string.gesture_two_finger_tap)).performScrollTo().performClick()
            compose.onNodeWithText(app.getString(R.string.gesture_action)).performScrollTo().performClick()
            // The choice is taken from the popup menu, not from any other node with the same text.
            compose.onNode(hasText(app.getString(R.string.gesture_action_middle_click)) and hasAnyAncestor(isPopup())).performClick()
            // The dialog's one clickable node that has no text, no content description and no
            // toggle is the save control the existing comment mentions.
            compose.onNode(
                hasClickAction() and hasAnyAncestor(isDialog()) and !isToggleable() and
                    SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription),
            ).performClick()
            // Two fingers 30 pixels apart at the middle of the screen, lifted in reverse order.
            compose.onRoot().performTouchInput {
                down(0, center)
                down(1, center + Offset(30f, 0f))
                up(1)
                up(0)
            }
            compose.waitForIdle()
            // Only the middle button's press and release, with no right click.
            assertEquals(listOf("BUTTON_MIDDLE true", "BUTTON_MIDDLE false"), input)
            assertEquals(TouchGestureConfig.ACTION_MIDDLE_CLICK, TouchGestureConfig.of(ContainerUtils.getContainer(app, appId)).twoFingerTapAction)
            // Back closes the panel and the quick menu reopens the panel, which leaves one panel
            // open for the helper's two Back presses.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText(app.getString(R.string.touch_gestures_title)).performClick()
        }
    }

    @Test
    fun theGyroTurnedOnInTheQuickMenuIsKeptAndTurnsTheMouseWhileItsControlIsHeld() {
        val appId = addGame(File(gameFolder("Gyro Quest"), "gq.exe"))
        val sensors = app.getSystemService(SensorManager::class.java)!!
        // Robolectric has no sensors by default, so a gyroscope is added for the reader to
        // register with.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
        inQuickMenu("Gyro Quest", "gq.exe") { scenario ->
            val input = mutableListOf<String>()
            // Only pointer deltas are recorded, so a stray button or key does not show up in the
            // log.
            recordInput(onDelta = { dx, dy -> input += "$dx $dy" })
            // On, while a control is held; the control it asks for is placed over the game.
            compose.onNodeWithText(app.getString(R.string.gyro_title)).performClick()
            compose.onNodeWithText(app.getString(R.string.gyro_enabled_subtitle)).performScrollTo().performClick()
            compose.onNodeWithText(app.getString(R.string.gyro_activation_help)).performScrollTo().performClick()
            compose.onNodeWithText(app.getString(R.string.gyro_activation_hold)).performClick()
            compose.onNodeWithText(app.getString(R.string.gyro_assign_control)).performScrollTo().performClick()
            compose.waitForIdle()
            // Mode 3 is the mode the container has once the gyro is on and its control is
            // assigned.
            assertEquals(3, GyroSettings.of(ContainerUtils.getContainer(app, appId)).mode)
            // The device keeps turning left at a radian a second; a tenth of a second of it with the
            // control held moves the mouse left.
            val gyroscope = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
            // Each event is a radian a second about the device's y axis. Timestamps are in
            // nanoseconds: one second plus a tenth of a second per step.
            fun turn(tenth: Long) = shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(gyroscope, floatArrayOf(0f, 1f, 0f)).setTimestamp(1_000_000_000L + tenth * 100_000_000L).build(),
            )
            // The first two turns come before the control is held, so they must not move the
            // mouse.
            turn(0)
            turn(1)
            // Holds the control placed at 92% of the width and halfway down the screen.
            compose.onRoot().performTouchInput { down(percentOffset(0.92f, 0.5f)) }
            // Only this turn happens while the control is held.
            turn(2)
            compose.onRoot().performTouchInput { up() }
            // After release, the fourth turn must not move the mouse.
            turn(3)
            // Exactly one delta, from the turn made while the control was held.
            assertEquals(listOf("-45 0"), input)
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // Back closes the panel and the gyro panel opens again, leaving one panel open for the
            // helper's two Back presses.
            compose.onNodeWithText(app.getString(R.string.gyro_title)).performClick()
        }
    }

    @Test
    fun aControlProfileIsDuplicatedRenamedAppliedToTheGameAndDeleted() {
        val appId = addGame(File(gameFolder("Profile Quest"), "pf.exe"))
        // A profile in the library whose two-finger tap is a middle click, with a jump button in the middle.
        val manager = InputControlsManager(app)
        // Saved before the game starts, so the profiles panel lists it.
        val original = manager.createProfile("Shooter").apply {
            sections[ControlProfileSection.TOUCH_GESTURES.name] = """{"twoFingerTapAction":"middle_click"}"""
            // One button in the screen's centre, bound to the space key.
            sections[ControlProfileSection.LAYOUT.name] = """{"elements":[{"type":"BUTTON","x":0.5,"y":0.5,"text":"Jump","bindings":["KEY_SPACE"]}]}"""
            manager.saveProfile(this)
        }
        inQuickMenu("Profile Quest", "pf.exe") { scenario ->
            compose.onNodeWithText(app.getString(R.string.control_profiles_title)).performScrollTo().performClick()
            compose.waitForText("Shooter")
            // Each card's menu holds the first commit's card actions.
            fun fromMenu(card: Int, item: String) {
                // Opens the options menu of the card at that index. The indexes count options
                // buttons in screen order.
                compose.onAllNodesWithContentDescription(app.getString(R.string.options))[card].performScrollTo().performClick()
                compose.onNodeWithText(item).performClick()
            }
            // Card 0 is Shooter. Its copy appears as card 1.
            fromMenu(0, "Duplicate")
            compose.waitForText("Shooter (copy)")
            // Renames the copy, card 1, to Sniper.
            fromMenu(1, "Rename")
            compose.onNode(hasSetTextAction()).performTextReplacement("Sniper")
            compose.onNodeWithText(app.getString(R.string.ok)).performClick()
            compose.waitForText("Sniper")
            // Its sections apply to the game's container, which remembers where they came from.
            compose.onAllNodesWithText(app.getString(R.string.control_profile_apply))[1].performScrollTo().performClick()
            compose.onAllNodesWithText(app.getString(R.string.control_profile_apply)).onLast().performClick()
            val sniper = manager.loadProfiles().single { it.name == "Sniper" }
            // Waits up to 20 seconds until the container records Sniper's id as the source of its
            // touch gestures section.
            compose.waitUntil(20_000) { ControlProfileService.appliedSources(ContainerUtils.getContainer(app, appId))[ControlProfileSection.TOUCH_GESTURES] == sniper.id }
            assertEquals(TouchGestureConfig.ACTION_MIDDLE_CLICK, TouchGestureConfig.of(ContainerUtils.getContainer(app, appId)).twoFingerTapAction)
            // Deletes card 0, the original Shooter. Its file is gone once the deletion completes.
            fromMenu(0, "Delete")
            compose.onNodeWithText(app.getString(R.string.delete)).performClick()
            compose.waitUntil(20_000) { !manager.fileOf(original).exists() }
            assertEquals(listOf("Sniper"), manager.loadProfiles().map { it.name })

            // The applied layout's button, over the game, holds its key down while touched.
            val keys = mutableListOf<String>()
            // Buttons are recorded too, so any pointer button from the tap would make the check
            // below fail.
            recordInput(onButton = { button, _ -> keys += "$button" }, onKey = { xKeycode, keysym, pressed -> keys += if (pressed) "press $xKeycode $keysym" else "release $xKeycode" })
            // Back closes the panel, leaving the game on screen under the layout.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // A tap at the centre lands on the Jump button.
            compose.onRoot().performTouchInput { click(center) }
            compose.waitForIdle()
            // The space key's keysym is 32.
            assertEquals(listOf("press KEY_SPACE 32", "release KEY_SPACE"), keys)
            // Back opens the quick menu, and Screen effects is opened so that one panel is open
            // for the helper's two Back presses.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText(app.getString(R.string.screen_effects)).performClick()
        }
    }

    @Test
    fun aControlAddedInTheLayoutEditorAndMadeARangeButtonSendsTheKeyUnderTheFinger() {
        val appId = addGame(File(gameFolder("Range Quest"), "rq.exe"))
        inQuickMenu("Range Quest", "rq.exe") { scenario ->
            compose.onNodeWithText(app.getString(R.string.edit_controls)).performScrollTo().performClick()
            compose.onNodeWithText(app.getString(R.string.add_control)).performClick()
            compose.onNodeWithText(app.getString(R.string.edit_control)).performClick()
            compose.onNodeWithText("Button").performClick()
            compose.onNodeWithText("Range button").performClick()
            compose.onNodeWithContentDescription(app.getString(R.string.save)).performClick()
            compose.onNodeWithText(app.getString(R.string.done)).performClick()
            // The saved layout extra names the new control's type.
            assertTrue(ContainerUtils.getContainer(app, appId).getExtra(ControlProfileSection.LAYOUT.extra).contains("RANGE_BUTTON"))

            // It shows five letters from A in the middle of the screen; the middle one is C.
            val keys = mutableListOf<String>()
            recordInput(onKey = { xKeycode, keysym, pressed -> keys += if (pressed) "press $xKeycode $keysym" else "release $xKeycode" })
            compose.onRoot().performTouchInput { click(center) }
            compose.waitForIdle()
            // The key for C with keysym 99, the X keysym of lowercase c, pressed and released
            // once.
            assertEquals(listOf("press KEY_C 99", "release KEY_C"), keys)
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // Leaves one panel open, as the helper's two Back presses expect.
            compose.onNodeWithText(app.getString(R.string.screen_effects)).performClick()
        }
    }

    @Test
    fun shooterModeSetInTheQuickMenuMovesWithItsKeysOnTheLeftOfTheScreen() {
        val appId = addGame(File(gameFolder("Aim Quest"), "aq.exe"))
        inQuickMenu("Aim Quest", "aq.exe") { scenario ->
            compose.onNodeWithText(app.getString(R.string.shooter_mode_wizard_title)).performScrollTo().performClick()
            compose.onNodeWithText(app.getString(R.string.shooter_movement_wasd)).performClick()
            compose.onNodeWithText(app.getString(R.string.shooter_movement_arrows)).performClick()
            compose.onNodeWithContentDescription(app.getString(R.string.save)).performClick()
            // Waits up to 20 seconds for the saved layout extra to mention the arrow keys.
            compose.waitUntil(20_000) { ContainerUtils.getContainer(app, appId).getExtra(ControlProfileSection.LAYOUT.extra).contains("arrow_keys") }

            val keys = mutableListOf<String>()
            recordInput(onKey = { xKeycode, _, pressed -> keys += if (pressed) "press $xKeycode" else "release $xKeycode" })
            compose.onRoot().performTouchInput {
                // Down at 20% across and 60% down, then dragged up by 30% of the height and
                // lifted.
                down(Offset(width * 0.2f, height * 0.6f))
                moveBy(Offset(0f, -height * 0.3f))
                up()
            }
            compose.waitForIdle()
            // An upward drag gives one press and one release of KEY_UP.
            assertEquals(listOf("press KEY_UP", "release KEY_UP"), keys)
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText(app.getString(R.string.screen_effects)).performClick()
        }
    }

    @Test
    fun aPowerProfileChosenInTheQuickMenuIsTheOneInForce() {
        // A device with one cluster whose governors are schedutil and performance.
        val deviceCpufreq = PowerManager.cpufreqDir
        val cpufreq = File(app.cacheDir, "cpufreq").also { PowerManager.cpufreqDir = it }
        // One policy covering CPUs 0 to 3, with its frequencies in kHz.
        File(cpufreq, "policy0").apply {
            mkdirs()
            File(this, "related_cpus").writeText("0 1 2 3")
            File(this, "cpuinfo_max_freq").writeText("2000000")
            File(this, "scaling_available_frequencies").writeText("300000 600000 1000000 1500000 2000000")
            File(this, "scaling_available_governors").writeText("schedutil performance")
            File(this, "scaling_governor").writeText("schedutil")
        }
        inQuickMenu("Turbo Quest", "tq.exe") {
            compose.onNodeWithText(app.getString(R.string.power_profile)).performScrollTo().performClick()
            compose.onNodeWithText("Performance").performClick()
            // Waits up to 20 seconds for the profile in force to use the performance governor.
            compose.waitUntil(20_000) { PowerManager.currentProfile.perfGovernor == CpuGovernor.PERFORMANCE }
            // 1,500,000 kHz, one of the listed available frequencies.
            assertEquals(1_500_000L, PowerManager.currentProfile.perfCpuMinFreq)
        }
        // Sets back the cpufreq directory saved at the start.
        PowerManager.cpufreqDir = deviceCpufreq
    }

    @Test
    fun aSteamControllerBindingEditedInTheQuickMenuIsSavedListedAgainAndPlayed() = inQuickMenu("Pad Quest", "pad.exe") { scenario ->
        compose.onNodeWithText(app.getString(R.string.steam_controller)).performScrollTo().performClick()
        compose.onNodeWithText("Edit bindings").performClick()
        compose.onNodeWithText("A").performClick()
        compose.onNodeWithText("Q").performClick()
        compose.onNodeWithText("Apply").performScrollTo().performClick()
        compose.onNodeWithText("B").performClick()
        compose.onNodeWithText("Advanced").performScrollTo().performClick()
        compose.onNodeWithText("Open QuickMenu").performScrollTo().performClick()
        // Applies B's new binding, chosen under Advanced.
        compose.onNodeWithText("Apply").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Back").performClick()
        // Opening the editor again shows A's saved output.
        compose.onNodeWithText("Edit bindings").performClick()
        compose.onNodeWithText("Q").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        // `single` checks that the edits produced exactly one config file.
        val key = File(app.filesDir, "steam_controller").list()!!.single()
        // Set "0" maps button A to the Q key.
        assertEquals(ScOutput.Key(XKeycode.KEY_Q), ScConfigStore.rawConfig(app, key)!!.sets.getValue("0").buttons.getValue(ScSource.A).output)
        // Closed, the controller's A plays it in the game.
        compose.onNode(hasText("Back") and hasClickAction()).performClick()
        val keys = mutableListOf<String>()
        recordInput(onKey = { xKeycode, _, pressed -> keys += if (pressed) "press $xKeycode" else "release $xKeycode" })
        compose.waitForIdle()
        scenario.onActivity { activity ->
            listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach {
                // A gamepad key event with no times, repeat 0, meta 0, device id 1, scan code 0
                // and flags 0.
                activity.dispatchKeyEvent(KeyEvent(0, 0, it, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD))
            }
        }
        assertEquals(listOf("press KEY_Q", "release KEY_Q"), keys)
        // B opens the quick menu while A is held; A let go in the menu is released in the game.
        fun button(action: Int, code: Int) = scenario.onActivity {
            it.dispatchKeyEvent(KeyEvent(0, 0, action, code, 0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD))
        }
        button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)
        button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B)
        // B has opened the quick menu while A is still held.
        compose.onNodeWithText(app.getString(R.string.steam_controller)).assertExists()
        // A is let go while the menu is open.
        button(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A)
        button(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B)
        // The second A still releases Q in the game, though it is let go in the menu.
        assertEquals(listOf("press KEY_Q", "release KEY_Q", "press KEY_Q", "release KEY_Q"), keys)
        // Opens the Steam Controller panel again, as the helper's two Back presses expect.
        compose.onNodeWithText(app.getString(R.string.steam_controller)).performScrollTo().performClick()
    }

    @Test
    fun aMenuPlacedOnATrackpadIsLabelledOnTheOnScreenKeyboard() = inQuickMenu("Menu Quest", "mq.exe") {
        compose.onNodeWithText(app.getString(R.string.steam_controller)).performScrollTo().performClick()
        compose.onNodeWithText("Edit bindings").performClick()
        compose.onNodeWithText("Right trackpad").performScrollTo().performClick()
        compose.onNodeWithText("Behavior").performClick()
        compose.onNodeWithText("Radial").performClick()
        compose.onNodeWithText("+ Add slot").performScrollTo().performClick()
        compose.onNodeWithText("Apply").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Menu labels").performClick()
        compose.onNodeWithText("Slot 1  (default: None)").performClick()
        // "j", "u", "m", a backspace and "p" leave "jup".
        listOf("j", "u", "m", "⌫", "p").forEach { compose.onNodeWithText(it).performClick() }
        compose.onNodeWithText("DONE").performClick()
        compose.onNodeWithText("jup").assertExists()
        // Espresso's Back closes the labels panel, leaving one panel open for the helper.
        Espresso.pressBack()
        val key = File(app.filesDir, "steam_controller").list()!!.single()
        // The override belongs to the right pad's slot 0.
        assertEquals("jup", ScConfigStore.loadLabels(app, key)!!.overrides.single { it.location == "RIGHT_PAD" && it.slot == 0 }.label)
    }

    @Test
    fun aGameSetToHeadsetOnItsPagePlaysInTheHeadsetActivityAsAWindowWithoutAHeadset() {
        val appId = addGame(File(gameFolder("Orbit Quest"), "oq.exe"))
        // Made first, so that the checks below only read it while the page saves it.
        ContainerUtils.getContainer(app, appId)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openGameMenu("Orbit Quest")
            compose.onNodeWithText(app.getString(R.string.immersive)).performClick()
            // Waits up to 20 seconds for the page to save the setting to the container.
            compose.waitUntil(20_000) { ContainerUtils.getContainer(app, appId).launchImmersiveMode }
            compose.tapWhenShown(app.getString(R.string.play))
            // Robolectric records the started activity without running it, so the test waits until
            // one is recorded.
            compose.waitUntil(20_000) { shadowOf(app).peekNextStartedActivity() != null }
        }
        // Takes the recorded intent off the queue, to be launched below.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(ImmersiveXrActivity::class.java.name, intent.component?.className)
        ActivityScenario.launch<ImmersiveXrActivity>(intent).use { scenario ->
            compose.waitForText("oq.exe")
            // The headset activity starts the same game executable.
            assertTrue(BionicProgramLauncherComponent.runs().last().command.endsWith("oq.exe\""))
            // The window turns to the game's orientation; the game's screen stays as it was.
            scenario.turnToLandscape()
            compose.waitForText("oq.exe")
            // The controls' hints show over the game until tapped.
            compose.onNodeWithText(app.getString(R.string.immersive_onboarding_quick_menu)).performClick()
            // Waits up to 20 seconds for the tapped hint to leave the screen.
            compose.waitUntil(20_000) { compose.onAllNodesWithText(app.getString(R.string.immersive_onboarding_quick_menu)).fetchSemanticsNodes().isEmpty() }
            // The headset's settings are in the quick menu, and kept in the container.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText(app.getString(R.string.immersive)).performScrollTo().performClick()
            // The headset panel says no headset is present.
            compose.waitForText(app.getString(R.string.immersive_no_headset))
            compose.onNodeWithText(app.getString(R.string.immersive_windows_vr)).performClick()
            // Waits up to 20 seconds for the Windows VR setting to be saved in the container.
            compose.waitUntil(20_000) { WindowsVrRuntimeConfig.from(ContainerUtils.getContainer(app, appId)).enabled }
            // The first Back closes the panel and the second opens the quick menu again.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText(app.getString(R.string.exit_game)).performScrollTo().performClick()
            var activity: ImmersiveXrActivity? = null
            // Keeps the activity so it can be checked after Exit.
            scenario.onActivity { activity = it }
            compose.waitUntil(20_000) { PluviaApp.xEnvironment == null }
            compose.waitForIdle()
            // Exiting the game finishes the headset activity.
            assertTrue(activity!!.isFinishing)
        }
    }

    @Test
    fun theOrientationChosenInSettingsIsTheGames() {
        addGame(File(gameFolder("Tall Quest"), "tall.exe"))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("Tall Quest")
            compose.onNodeWithContentDescription(app.getString(R.string.settings)).performClick()
            compose.onNodeWithText(app.getString(R.string.orientation)).performClick()
            // Chosen in settings before the game is started.
            compose.onNodeWithText("Landscape").performClick()
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText("Tall Quest").performClick()
            compose.tapWhenShown(app.getString(R.string.play))
            compose.waitForText("tall.exe")
            // Play requests landscape.
            scenario.onActivity { assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, it.requestedOrientation) }
            // The screen turns; the game's screen stays as it was, and leaving gives the app's orientation back.
            scenario.turnToLandscape()
            compose.waitForText("tall.exe")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText(app.getString(R.string.exit_game)).performScrollTo().performClick()
            compose.waitForText(app.getString(R.string.delete))
            // Once the session ends, the activity's requested orientation is unspecified again.
            scenario.onActivity { assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, it.requestedOrientation) }
        }
    }

    @Test
    fun aGameWithoutAProgramToStartStaysOnItsPageAndSaysWhy() {
        val exe = File(gameFolder("Lost Quest"), "lq.exe")
        addGame(exe)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tapWhenShown("Lost Quest")
            // The program went after the library listed the game.
            exe.delete()
            compose.tapWhenShown(app.getString(R.string.play))
            // The app says there is no executable to start.
            compose.waitForText(app.getString(R.string.no_game_executable))
            // Delete shows that the game's page is still open.
            compose.onNodeWithText(app.getString(R.string.delete)).assertExists()
            // No environment was started.
            assertNull(PluviaApp.xEnvironment)
        }
    }
}
