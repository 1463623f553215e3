package app.jalmetra.optimize

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.MainActivity
import app.jalmetra.DrainMainLooper
import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.api.AccountApi
import app.jalmetra.api.ApiResult
import app.jalmetra.utils.ContainerUtils
import app.jalmetra.utils.CustomGameScanner
import app.jalmetra.tapWhenShown
import app.jalmetra.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.json.JSONArray
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.winlator.xenvironment.XEnvironment
import standin.BackendStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OptimizeControllerTest {
    /**
     * Order 1 puts this rule inside the drain rule at order 0; it launches no activity itself, so
     * tests that need a screen open MainActivity through ActivityScenario.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /** A test that sets PluviaApp.xEnvironment (Compose state) without a screen: what it queued runs. */
    @get:Rule(order = 0)
    val drain = DrainMainLooper()

    /**
     * The application context, used for every container lookup, scan and controller call.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val appId = "CUSTOM_GAME_7"
    /**
     * Assigned in start before each test and closed in stop, so each test talks to its own server
     * instance.
     */
    private lateinit var server: BackendStandIn

    // A GPU-bound 15-minute session that stuttered: the kind that earns the first card.
    private val struggling = mapOf(
        "perf_verdict" to mapOf("class" to "gpu", "confident" to true, "gameplay_s" to 900),
        "avg_fps" to 31.0,
        "stutter_share" to 0.08,
        "fps_by_5min" to listOf(40, 31, 30),
    )

    @Before
    fun start() {
        // Started before anything else, because signIn and every report the controller sends go to
        // this server's address.
        server = BackendStandIn.start()
        PrefManager.apiBaseUrl = server.baseUrl
        // Cleared before each test as well as after, so a card queued earlier cannot satisfy a
        // test's assertions.
        OptimizeController.cardRequest.value = null
    }

    @After
    fun stop() {
        // The queued card is app-wide; later tests start without one.
        OptimizeController.cardRequest.value = null
        server.close()
    }

    /**
     * The cast to ApiResult.Success fails the test at once if the server refuses to start sign-in;
     * the single poll's result is not checked, and tests that need an account rely on it having
     * completed.
     */
    private fun signIn() = runBlocking {
        val start = (AccountApi.startDeviceSignIn() as ApiResult.Success).data
        AccountApi.pollDeviceSignIn(start.deviceCode)
    }

    @Test
    fun aStrugglingSessionOffersTheFirstCardAndPickingItSetsTheGoal() = runBlocking {
        signIn()
        val container = ContainerUtils.getContainer(context, appId)

        // afterExit returns a field naming what happened to the card; "shown" means it was queued
        // in cardRequest.
        val field = OptimizeController.afterExit(container, struggling, context, appId)
        assertEquals("shown", field)
        // The account has no plan: the server refuses the rung, and the card carries that.
        val request = OptimizeController.cardRequest.value!!
        assertEquals("first", request.card.kind)
        assertEquals(false, request.card.unverified)
        assertEquals(Entitlement.NONE, request.entitlement?.state)
        // The card is also stored with the game's state, which is what lets it show again after
        // the queued request is gone.
        assertEquals(request.card, OptimizeController.readState(context, appId)!!.card)

        // Answering "optimize" with no profile argument is expected to set the balanced goal and
        // start its ladder trying.
        assertEquals(
            OptimizeController.ChangeResult.DONE,
            OptimizeController.answerCard(context, appId, request.card, "optimize", null),
        )
        val state = OptimizeController.readState(context, appId)!!
        assertEquals(OptimizeProfile.BALANCED, state.activeProfile)
        assertEquals(LadderState.TRYING, state.ladder(OptimizeProfile.BALANCED).state)
        assertNull(state.card)
        // Picking the card must neither mute later cards nor set the never flag.
        assertTrue(state.suppression == null && !state.never)
    }

    @Test
    fun signedOutTheCardIsShownUnverifiedAndNotNowPutsItAway() {
        // Signed out, the entitlement cannot be asked for, so the card is expected to carry
        // unverified = true.
        runBlocking { AccountApi.signOut() }
        val container = ContainerUtils.getContainer(context, appId)
        runBlocking { OptimizeController.afterExit(container, struggling, context, appId) }
        assertEquals(true, OptimizeController.cardRequest.value!!.card.unverified)

        // The app shows the queued card over home; "Not now" answers it.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tapWhenShown("Not now")
            // Waits up to 5 seconds for "Not now" to store a suppression, not just hide the card.
            compose.waitUntil(5_000) { runBlocking { OptimizeController.readState(context, appId) }!!.suppression != null }
        }
        val state = runBlocking { OptimizeController.readState(context, appId) }!!
        assertNull(state.card)
        // Answering clears both the stored card and the app-wide queued request.
        assertNull(OptimizeController.cardRequest.value)
    }

    @Test
    fun anUnansweredCardShowsAgainWhenItsGamesPageOpens() {
        runBlocking { AccountApi.signOut() }
        // Builds one game folder under the managed root with a small Quest.exe, so the scan finds
        // exactly one custom game; single() fails the test if it finds none or more.
        File(CustomGameScanner.managedRoot(context), "Quest/Quest.exe").apply { parentFile!!.mkdirs(); writeText("MZ") }
        val id = CustomGameScanner.scan(context).single().appId
        // The card is offered for the scanned game's own id, not for appId.
        runBlocking { OptimizeController.afterExit(ContainerUtils.getContainer(context, id), struggling, context, id) }
        // The app closed before the card was answered: only the game's stored card is left.
        OptimizeController.cardRequest.value = null
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Quest")
            // The first node with the game's name is tapped to open its page.
            compose.onAllNodesWithText("Quest")[0].performClick()
            // The card can only come from the game's stored state here, because cardRequest was
            // cleared.
            compose.waitForText("Not now")
        }
    }

    @Test
    fun signingInForgetsTheRefusalTheAccountBeforeGot() {
        // A balanced ladder whose last server answer was entitlement_required, checked just now.
        val refused = OptimizeLocalState(activeProfile = OptimizeProfile.BALANCED, entitlementCheckedAt = System.currentTimeMillis())
            .withLadder(OptimizeProfile.BALANCED, ProfileLadder(LadderState.TRYING, lastStatus = "entitlement_required"))
        // Before signing in, the refusal counts and the status is TrialUsed.
        assertEquals(OptimizeStatus.TrialUsed, OptimizeStatus.of(refused, OptimizeController.accountChangedAt))
        signIn()
        // Only signIn happens between the two calls, and the same stored state now yields
        // TuningNext through the accountChangedAt argument.
        assertEquals(OptimizeStatus.TuningNext, OptimizeStatus.of(refused, OptimizeController.accountChangedAt))
    }

    @Test
    fun aGoalNeedsTheGamesContainerAndWaitsWhileTheGameRuns() = runBlocking {
        // An id with no container gets NO_CONTAINER, before any state is read or written.
        assertEquals(
            OptimizeController.ChangeResult.NO_CONTAINER,
            OptimizeController.setProfile(context, "CUSTOM_GAME_404", OptimizeProfile.BALANCED),
        )
        // Called only to make appId's container exist for the following calls.
        ContainerUtils.getContainer(context, appId)
        assertEquals(OptimizeController.ChangeResult.DONE, OptimizeController.setProfile(context, appId, OptimizeProfile.QUALITY))
        assertEquals(OptimizeProfile.QUALITY, OptimizeController.readState(context, appId)!!.activeProfile)
        // OFF is stored as a null activeProfile, not as a profile value.
        assertEquals(OptimizeController.ChangeResult.DONE, OptimizeController.setProfile(context, appId, OptimizeProfile.OFF))
        assertNull(OptimizeController.readState(context, appId)!!.activeProfile)

        // While a game runs, a change that touches its files waits.
        PluviaApp.xEnvironment = XEnvironment()
        try {
            assertEquals(
                OptimizeController.ChangeResult.GAME_RUNNING,
                OptimizeController.setProfile(context, appId, OptimizeProfile.QUALITY),
            )
            // The refused change leaves the goal as OFF left it.
            assertNull(OptimizeController.readState(context, appId)!!.activeProfile)
        } finally {
            PluviaApp.xEnvironment = null
        }
    }

    /** A game's JSON settings, and a rung the quality goal kept earlier that lowers its shadows (not in place). */
    private fun keptShadowsRung(): Pair<File, String> = gameSettings().also {
        // A quality ladder that is DONE and keeps one rung with applied = false, so turning the
        // goal on must write the rung into the file.
        val kept = KeptRung("cfg.shadows.s1", "1", 1, emptyList(), 0L, emptyList(), null, rung = shadowsRung(), applied = false)
        OptimizeStore(ContainerUtils.getContainer(context, appId).rootDir).write(
            OptimizeLocalState().withLadder(OptimizeProfile.QUALITY, ProfileLadder(LadderState.DONE, kept = listOf(kept))),
        )
    }

    /** The game's JSON settings file, written with its original content. */
    private fun gameSettings(): Pair<File, String> {
        // This path under the container's Wine prefix is where the rungs'
        // {localAppDataPath}/Game/settings.json resolves, as the later tests' file checks show.
        val settings = File(ContainerUtils.getContainer(context, appId).rootDir, ".wine/drive_c/users/xuser/AppData/Local/Game/settings.json")
        settings.parentFile!!.mkdirs()
        // The leading byte-order mark, the nested object and the extra keys let tests check that
        // undoing a change restores the file exactly and that an edit leaves the other keys alone.
        val original = "\uFEFF{\n  \"graphics\": {\"quality\": \"high\", \"shadows\": 2},\n  \"fps\": 60\n}\n"
        settings.writeText(original)
        return settings to original
    }

    /** A rung that lowers the shadows in the game's JSON settings. */
    private fun shadowsRung(key: String = "graphics.shadows") = JSONObject().put("rung_id", "cfg.shadows.s1").put("version", "1").put("levers", JSONArray().put(
        JSONObject().put("lever_type", "engine_file").put("payload", JSONObject()
            .put("path", "{localAppDataPath}/Game/settings.json").put("format", "json")
            .put("ops", JSONArray().put(JSONObject().put("op", "set").put("key", key).put("value", "0")))),
    ))

    @Test
    fun theRungAskedForAtExitGoesOnTrialAtTheNextLaunch() = runBlocking {
        val (settings, _) = gameSettings()
        val container = ContainerUtils.getContainer(context, appId)
        // Built to match the stored state: the same balanced profile, this container's
        // prefetchKey, and rules version r1, equal to lastRulesVersion.
        val prefetched = PrefetchedRung(Rung.parse(shadowsRung())!!, System.currentTimeMillis(), OptimizeProfile.BALANCED,
            OptimizeController.prefetchKey(container), emptyList(), "r1")
        OptimizeStore(container.rootDir).write(
            OptimizeLocalState(activeProfile = OptimizeProfile.BALANCED, prefetched = prefetched, lastRulesVersion = "r1")
                .withLadder(OptimizeProfile.BALANCED, ProfileLadder(LadderState.TRYING)),
        )

        // The prefetched rung is written to the file, becomes the ladder's pending trial, and the
        // prefetch is used up.
        OptimizeController.beforeLaunch(context, appId, container)
        assertTrue(settings.readText().contains("\"shadows\": 0"))
        val state = OptimizeController.readState(context, appId)!!
        assertEquals("cfg.shadows.s1", state.ladder(OptimizeProfile.BALANCED).pending?.rung?.rungId)
        assertNull(state.prefetched)

        // A rung whose file the game doesn't have is tried as such, and nothing is on trial.
        settings.delete()
        OptimizeStore(container.rootDir).write(
            OptimizeLocalState(activeProfile = OptimizeProfile.BALANCED, prefetched = prefetched, lastRulesVersion = "r1")
                .withLadder(OptimizeProfile.BALANCED, ProfileLadder(LadderState.TRYING)),
        )
        OptimizeController.beforeLaunch(context, appId, container)
        val ladder = OptimizeController.readState(context, appId)!!.ladder(OptimizeProfile.BALANCED)
        // The rung goes to tried with result file_missing and nothing stays pending.
        assertEquals(null to "file_missing", ladder.pending to ladder.tried.single().result)
    }

    @Test
    fun switchingGoalsPutsAGoalsKeptChangesBackAndTakesThemOffAgain() = runBlocking {
        val (settings, original) = keptShadowsRung()

        assertEquals(OptimizeController.ChangeResult.DONE, OptimizeController.setProfile(context, appId, OptimizeProfile.QUALITY))
        val edited = settings.readText()
        // The file content is the assertion message, so a failure shows what was written.
        assertTrue(edited, edited.contains("\"shadows\": 0") && edited.contains("\"quality\": \"high\"") && edited.contains("\"fps\": 60"))
        assertTrue(OptimizeController.readState(context, appId)!!.ladder(OptimizeProfile.QUALITY).kept.single().applied)

        // Leaving the goal takes its change off: the file is as it was.
        assertEquals(OptimizeController.ChangeResult.DONE, OptimizeController.setProfile(context, appId, OptimizeProfile.OFF))
        assertEquals(original, settings.readText())
        // Leaving the goal keeps the rung in kept but marks it not applied, so choosing quality
        // again can put it back.
        assertEquals(false, OptimizeController.readState(context, appId)!!.ladder(OptimizeProfile.QUALITY).kept.single().applied)
    }

    @Test
    fun aKeptChangeThatDropsALaunchFlagLeavesTheOtherFlagsOnItsLine() = runBlocking {
        val options = File(ContainerUtils.getContainer(context, appId).rootDir, ".wine/drive_c/users/xuser/AppData/Local/Game/launch.cfg")
        options.parentFile!!.mkdirs()
        // A cfg file with flags on one line; the delete op is expected to remove only "-novid" and
        // keep the rest of the line, the trailing newline included.
        options.writeText("-novid -high -w 800\n")
        val rung = JSONObject().put("rung_id", "cfg.novid.s1").put("version", "1").put("levers", JSONArray().put(
            JSONObject().put("lever_type", "engine_file").put("payload", JSONObject()
                .put("path", "{localAppDataPath}/Game/launch.cfg").put("format", "cfg")
                .put("ops", JSONArray().put(JSONObject().put("op", "delete").put("key", "-novid")))),
        ))
        val kept = KeptRung("cfg.novid.s1", "1", 1, emptyList(), 0L, emptyList(), null, rung = rung, applied = false)
        OptimizeStore(ContainerUtils.getContainer(context, appId).rootDir).write(
            OptimizeLocalState().withLadder(OptimizeProfile.QUALITY, ProfileLadder(LadderState.DONE, kept = listOf(kept))),
        )

        assertEquals(OptimizeController.ChangeResult.DONE, OptimizeController.setProfile(context, appId, OptimizeProfile.QUALITY))
        assertEquals("-high -w 800\n", options.readText())
    }

    @Test
    fun aKeptChangeWhoseKeyIsFoundAtAnyDepthIsWrittenWhereItsValueIs() = runBlocking {
        val (settings, _) = gameSettings()
        // The key "**.shadows|" names no parent, yet the test expects the shadows value inside
        // graphics to change.
        val kept = KeptRung("cfg.shadows.s1", "1", 1, emptyList(), 0L, emptyList(), null, rung = shadowsRung("**.shadows|"), applied = false)
        OptimizeStore(ContainerUtils.getContainer(context, appId).rootDir).write(
            OptimizeLocalState().withLadder(OptimizeProfile.QUALITY, ProfileLadder(LadderState.DONE, kept = listOf(kept))),
        )

        assertEquals(OptimizeController.ChangeResult.DONE, OptimizeController.setProfile(context, appId, OptimizeProfile.QUALITY))
        assertTrue(settings.readText().contains("\"shadows\": 0"))
    }

    @Test
    fun aKeptChangeTheGameResetIsPutBackAtTheNextLaunch() = runBlocking {
        val (settings, original) = keptShadowsRung()
        // Applies the kept rung; overwriting the file with its original content afterwards stands
        // for the game resetting its own settings.
        OptimizeController.setProfile(context, appId, OptimizeProfile.QUALITY)
        settings.writeText(original)

        OptimizeController.beforeLaunch(context, appId, ContainerUtils.getContainer(context, appId))
        assertTrue(settings.readText().contains("\"shadows\": 0"))
        // Putting the rung back counts one reset on the kept rung.
        assertEquals(1, OptimizeController.readState(context, appId)!!.ladder(OptimizeProfile.QUALITY).kept.single().resetCount)
    }

    @Test
    fun aTrialWhoseSessionWasLostTwiceCountsAsACrashAtTheNextLaunch() = runBlocking {
        val container = ContainerUtils.getContainer(context, appId)
        val rung = Rung.parse(JSONObject().put("rung_id", "cfg.res.s1").put("version", "2"))!!
        // The app died during the trial's last session: no run was saved, and this launch is the second.
        val pending = PendingRung(rung, 0L, null, 0, emptyList(), trialStartedAt = 1L, unjudged = 1)
        OptimizeStore(container.rootDir).write(
            OptimizeLocalState(activeProfile = OptimizeProfile.BALANCED)
                .withLadder(OptimizeProfile.BALANCED, ProfileLadder(LadderState.TRYING, pending = pending)),
        )

        // With no saved run from the trial's sessions, beforeLaunch judges the pending rung
        // itself.
        OptimizeController.beforeLaunch(context, appId, container)
        val ladder = OptimizeController.readState(context, appId)!!.ladder(OptimizeProfile.BALANCED)
        assertNull(ladder.pending)
        // The rung lands in tried as "crash" and is no longer pending.
        assertEquals("cfg.res.s1" to "crash", ladder.tried.last().let { it.rungId to it.result })
    }

    @Test
    fun restoringTheOriginalSettingsUndoesTheGoalAndReportsTheUndo() {
        signIn()
        val (settings, original) = keptShadowsRung()
        runBlocking { OptimizeController.setProfile(context, appId, OptimizeProfile.QUALITY) }

        assertEquals(OptimizeController.ChangeResult.DONE, runBlocking { OptimizeController.restoreOriginal(context, appId) })
        assertEquals(original, settings.readText())
        val ladder = runBlocking { OptimizeController.readState(context, appId) }!!.ladder(OptimizeProfile.QUALITY)
        // Restoring pauses the quality ladder and empties its kept list, not just the file.
        assertEquals(LadderState.PAUSED to emptyList<KeptRung>(), ladder.state to ladder.kept)
        // The undo goes to the server with the change's follow-up.
        val deadline = System.currentTimeMillis() + 5_000
        // The report is sent after restoreOriginal returns, so the test polls every 50 ms for up
        // to 5 seconds.
        while (server.optimizeOutcomes.values.flatten().isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(listOf("cfg.shadows.s1" to "undo"), server.optimizeOutcomes.values.flatten().map { it.getString("rung_id") to it.getString("result") })
    }

    @Test
    fun aTrialThatHelpedIsKeptAndItsOutcomeReported() {
        signIn()
        val container = ContainerUtils.getContainer(context, appId)
        // Builds a session summary like struggling; optimize_state's template_id names the rung
        // that was on trial during the session.
        fun run(fps: Double, stutter: Double, windows: List<Int>, rung: String?) = buildMap {
            put("perf_verdict", mapOf("class" to "gpu", "confident" to true, "gameplay_s" to 900))
            put("avg_fps", fps)
            put("stutter_share", stutter)
            put("fps_by_5min", windows)
            put("main_window_class", "UnityWndClass")
            rung?.let { put("optimize_state", mapOf("template_id" to it)) }
        }
        // The baseline run averages 30 fps with 8% stutter and windows 28, 30, 30.
        val baseline = Metrics.fromRun(JSONObject(run(30.0, 0.08, listOf(28, 30, 30), null)))
        val rung = Rung.parse(JSONObject().put("rung_id", "cfg.res.s1").put("version", "2"))!!
        // The pending rung carries that baseline, so the next exit is judged against it.
        val pending = PendingRung(rung, 0L, baseline, 0, emptyList(), trialStartedAt = 1L)
        OptimizeStore(container.rootDir).write(
            OptimizeLocalState(activeProfile = OptimizeProfile.BALANCED)
                .withLadder(OptimizeProfile.BALANCED, ProfileLadder(LadderState.TRYING, pending = pending)),
        )

        // The trial run averages 45 fps with 2% stutter and windows 40, 45, 45, better than the
        // baseline on every number; afterExit is expected to judge it "helped".
        val field = runBlocking { OptimizeController.afterExit(container, run(45.0, 0.02, listOf(40, 45, 45), "cfg.res.s1"), context, appId) }
        assertEquals("shown", field)
        val state = runBlocking { OptimizeController.readState(context, appId) }!!
        val ladder = state.ladder(OptimizeProfile.BALANCED)
        assertNull(ladder.pending)
        // The helped rung moves from pending to kept, and a "helped" card is shown.
        assertEquals(listOf("cfg.res.s1"), ladder.kept.map { it.rungId })
        assertEquals("helped", state.card?.kind)
        // The outcome report goes to the server after the exit.
        val deadline = System.currentTimeMillis() + 5_000
        while (server.optimizeOutcomes.values.flatten().isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        // single() also checks that exactly one outcome was reported.
        val report = server.optimizeOutcomes.values.flatten().single()
        assertEquals("cfg.res.s1", report.getString("rung_id"))
        assertEquals("helped", report.getString("result"))
    }
}
