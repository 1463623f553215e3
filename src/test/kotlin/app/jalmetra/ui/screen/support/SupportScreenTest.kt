/*
 * Each test drives the app's support flows against a local backend and then checks what that
 * backend recorded and what changed on the device. The server starts when the test instance is
 * built, and it points `PrefManager.apiBaseUrl` at itself before any API call. Most tests then
 * sign in and write a custom game into the managed folder before launching `MainActivity`, so the
 * library already lists the game when the activity starts. Steps then go through the UI, and
 * checks read `server.support` (conversations, received files, threads), the game's container and
 * the pending debug report.
 */
package app.jalmetra.ui.screen.support

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.MainActivity
import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.openGameMenu
import app.jalmetra.api.AccountApi
import app.jalmetra.api.ApiResult
import app.jalmetra.api.SupportApi
import app.jalmetra.utils.ContainerUtils
import app.jalmetra.utils.CustomGameScanner
import app.jalmetra.utils.DebugReportUtils
import app.jalmetra.waitForText
import com.winlator.contents.ContentsManager
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.BackendStandIn
import java.io.File

/**
 * Support from a game's page: a debug report becomes a conversation on the support screen, where
 * messages are sent, support's replies polled in, a suggested fix applied and the outcome given;
 * the Discord route posts the report to a thread once Discord is linked.
 */
@RunWith(RobolectricTestRunner::class)
class SupportScreenTest {
    /**
     * An empty rule launches no activity, so each test can create its game and sign in first and
     * then launch `MainActivity` itself through `ActivityScenario`.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The application context, cast to `PluviaApp`, is used for strings, the games folder and
     * containers.
     */
    private val app = ApplicationProvider.getApplicationContext<PluviaApp>()
    /**
     * JUnit builds a new instance for each test, so each test gets its own server and its own
     * recorded state. `stop` closes it after the test.
     */
    private val server = BackendStandIn.start().also { PrefManager.apiBaseUrl = it.baseUrl }

    @After
    fun stop() = server.close()

    /**
     * Resolves a string resource, with format arguments, so the lookups and assertions follow the
     * app's own wording.
     */
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    /**
     * Starts a device sign-in and polls it once with the returned device code. The cast to
     * `Success` throws if the start call fails, and that fails the test at once.
     */
    private fun signIn() = runBlocking {
        // A failed start is an `ApiResult` other than `Success`, so the cast throws a
        // `ClassCastException` here.
        val start = (AccountApi.startDeviceSignIn() as ApiResult.Success).data
        AccountApi.pollDeviceSignIn(start.deviceCode)
    }

    /**
     * Writes a two-byte file beginning with "MZ" at `<managed root>/<name>/game.exe` and rescans
     * the library. `single` throws unless exactly one scanned game has that name, and the helper
     * returns that game's app id.
     */
    private fun game(name: String): String {
        File(CustomGameScanner.managedRoot(app), "$name/game.exe").apply { parentFile!!.mkdirs(); writeText("MZ") }
        return CustomGameScanner.scan(app).single { it.name == name }.appId
    }

    /**
     * From the game's menu to the debug report sheet. It returns once the "what went wrong"
     * field's label is on screen, so the caller can type into it at once.
     */
    private fun openDebugReport(name: String) {
        compose.openGameMenu(name)
        compose.onNodeWithText(text(R.string.debug_report_title)).performClick()
        compose.waitForText(text(R.string.debug_report_what_went_wrong), substring = true)
    }

    /** Sends a report of [appId] (titled [name]) as the app would, and returns its conversation. */
    private fun report(appId: String, name: String) =
        (runBlocking { SupportApi.submitReport(JSONObject().put("appId", appId).put("name", name), "It fails", null) } as ApiResult.Success).data

    /** From home's menu to the support screen, then [name]'s conversation. */
    private fun openConversation(name: String) {
        // Home is up once the library lists the game; a menu opened earlier can be lost as it settles.
        compose.waitForText(name, substring = true)
        // The options button on home opens the menu that holds the support entry.
        compose.onNodeWithContentDescription(text(R.string.options)).performClick()
        compose.onNodeWithText(text(R.string.support_title)).performClick()
        // Waits for the support list to load the game's conversation before tapping it.
        compose.waitForText(name, substring = true)
        compose.onNodeWithText(name).performClick()
        // The "you" author label shows only once the conversation's messages have loaded.
        compose.waitForText(text(R.string.support_author_you), substring = true)
    }

    @Test
    fun aReportBecomesAConversationWhereRepliesArePolledInAndASuggestedFixIsApplied() {
        // Signs in before launch, so the report is sent under the account.
        signIn()
        val appId = game("Report Quest")
        ActivityScenario.launch(MainActivity::class.java).use {
            openDebugReport("Report Quest")
            compose.onNodeWithText(text(R.string.debug_report_what_went_wrong)).performTextInput("It crashes at the menu")
            // The send button can sit below the visible part of the sheet, so it is scrolled into
            // view before the click.
            compose.onNodeWithText(text(R.string.debug_report_send)).performScrollTo().performClick()
            compose.waitForText(text(R.string.support_analysing_first), substring = true)
            // `single` also checks that exactly one conversation was created for the one report.
            val conversation = server.support.conversations.values.single()
            assertEquals(appId, conversation.appId)
            assertEquals("It crashes at the menu", conversation.messages.single().getString("text"))
            // Sent: the report no longer waits on the device.
            assertNull(DebugReportUtils.newestReport(app, appId))

            // This message goes after the report, so the conversation should then hold two
            // messages.
            compose.onNodeWithText(text(R.string.support_message_hint)).performTextInput("It started after an update")
            compose.onNodeWithText(text(R.string.support_send)).performClick()
            // Waits up to ten seconds for the backend to record the second message, because
            // sending is asynchronous.
            compose.waitUntil(10_000) { conversation.messages.size == 2 }

            // One container edit that the reply suggests: `dxwrapper` set to `vkd3d`.
            val edits = JSONArray().put(JSONObject().put("key", "dxwrapper").put("value", "vkd3d"))
            // A reply's markdown shows as its paragraphs and code blocks.
            server.support.staffReply(conversation.id, "Try another **wrapper**:\n```ini\ndxwrapper=vkd3d\n```", suggestion = edits)
            // The bold markers are dropped when the reply is drawn, so the visible text reads "Try
            // another wrapper:".
            compose.waitForText("Try another wrapper:", substring = true)
            // The fenced block's body shows as its own text node, without the fence or its `ini`
            // tag.
            compose.onNodeWithText("dxwrapper=vkd3d").assertExists()
            // Scrolls the screen's scrollable container until the Apply button is composed and in
            // view.
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text(R.string.support_suggestion_apply)))
            // Invokes the node's click action directly rather than a touch at its position.
            compose.onNodeWithText(text(R.string.support_suggestion_apply)).performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForText(text(R.string.support_suggestion_applied), substring = true)
            // The suggestion's `dxwrapper` key lands on the container's `dxWrapper` setting.
            assertEquals("vkd3d", ContainerUtils.getContainer(app, appId).dxWrapper)

            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text(R.string.support_outcome_solved)))
            compose.onNodeWithText(text(R.string.support_outcome_solved)).performSemanticsAction(SemanticsActions.OnClick)
            // The outcome is sent to the backend asynchronously, so the test waits up to ten
            // seconds for the conversation to be flagged solved.
            compose.waitUntil(10_000) { conversation.solved == true }

            // An automatic fix needs a plan: the request opens the plans.
            compose.onNodeWithText(text(R.string.support_fix_request_title)).performClick()
            compose.onNodeWithText(text(R.string.support_fix_request_run)).performClick()
            // Running the fix without a plan opens the plans with the "plan required" reason.
            compose.waitForText(text(R.string.support_upgrade_reason_required), substring = true)
        }
    }

    @Test
    fun aFilesRequestIsAnsweredWithAFoldersListingAndTheFilesThatFit() {
        signIn()
        val appId = game("Files Quest")
        // The saves folder lives under the container's Wine user profile, and the request's `home`
        // root and relative path point here.
        val saves = File(ContainerUtils.getContainer(app, appId).rootDir, ".wine/drive_c/users/xuser/Saved Games/FQ").apply { mkdirs() }
        // "progress" is 8 bytes, under the 1024-byte cap.
        File(saves, "slot1.sav").writeText("progress")
        // 4096 bytes, over the 1024-byte cap.
        File(saves, "big.sav").writeBytes(ByteArray(4096))
        // Sends the report through the API directly and keeps the new conversation's id, with no
        // UI involved.
        val id = report(appId, "Files Quest")
        // Each item is the folder path plus a suffix: the empty suffix names the folder itself.
        fun item(path: String) = JSONObject().put("root", "home").put("path", "Saved Games/FQ$path").put("max_bytes", 1024)
        // Item indexes follow this order: 0 is the listing, 1 is slot1.sav and 2 is big.sav. The
        // received files are keyed by these indexes.
        val items = JSONArray().put(item("").put("list", true)).put(item("/slot1.sav")).put(item("/big.sav"))
        // The reply is queued before the activity launches, so it is already there when the
        // conversation opens.
        server.support.staffReply(id, "Please send your saves", filesRequest = JSONObject().put("id", "r1").put("items", items))
        ActivityScenario.launch(MainActivity::class.java).use {
            openConversation("Files Quest")
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text(R.string.support_files_upload)))
            compose.onNodeWithText(text(R.string.support_files_send_listing)).performSemanticsAction(SemanticsActions.OnClick)
            // Uploads are keyed "<conversation>/<request id>/<item index>". Index 0 is the
            // listing.
            compose.waitUntil(10_000) { server.support.receivedFiles.containsKey("$id/r1/0") }
            // Each listing line is the name, a tab and the size in bytes. It includes big.sav,
            // which is over the cap, because only the file uploads are capped.
            assertEquals(setOf("slot1.sav\t8", "big.sav\t4096"), String(server.support.receivedFiles.getValue("$id/r1/0")).lines().toSet())
            // Offered again once the listing is sent.
            compose.waitForText(text(R.string.support_files_upload), substring = true)
            // The upload covers the file items, 1 and 2.
            compose.onNodeWithText(text(R.string.support_files_upload)).performSemanticsAction(SemanticsActions.OnClick)
            compose.waitUntil(10_000) { server.support.receivedFiles.containsKey("$id/r1/1") }
            // The per-file status line names the file that was sent.
            compose.waitForText("slot1.sav: " + text(R.string.support_files_sent), substring = true)
        }
        // Read after the scenario is closed. Item 1 arrives with its exact content.
        assertEquals("progress", String(server.support.receivedFiles.getValue("$id/r1/1")))
        // Over its limit: not sent.
        assertFalse(server.support.receivedFiles.containsKey("$id/r1/2"))
    }

    @Test
    fun aSuggestedComponentIsInstalledAndSetAndTheSettingFromBeforeRestored() {
        signIn()
        val appId = game("Wrapper Quest")
        // Read before any change, so the restore can be checked against it.
        val before = ContainerUtils.getContainer(app, appId).dxWrapper
        // Serves a package with one small DLL under the id `dxvk-2.4`, at the contents URL the
        // component names.
        server.knownConfigs.packages["dxvk-2.4"] = mapOf("x64/d3d11.dll" to "MZ".toByteArray())
        // The component names the package, where to get it and its type, plus the container key
        // and value to set once it is installed.
        val component = JSONObject().put("id", "dxvk-2.4").put("url", "${server.baseUrl}/contents/dxvk-2.4.tar").put("type", "dxvk")
            .put("key", "dxwrapper").put("value", "dxvk-2.4")
        // `report` returns the conversation id, which the reply is posted to.
        server.support.staffReply(report(appId, "Wrapper Quest"), "Try this DXVK", component = component)
        ActivityScenario.launch(MainActivity::class.java).use {
            openConversation("Wrapper Quest")
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text(R.string.support_component_install)))
            compose.onNodeWithText(text(R.string.support_component_install)).performSemanticsAction(SemanticsActions.OnClick)
            // The confirmation's button, beside its Cancel.
            compose.waitForText(text(R.string.support_component_confirm_title), substring = true)
            // Two nodes then read Install: the card's and the dialog's. Requiring a Cancel sibling
            // picks the dialog's.
            compose.onNode(hasText(text(R.string.support_component_install)) and hasAnySibling(hasText(text(R.string.cancel)))).performClick()
            compose.waitForText(text(R.string.support_component_applied), substring = true)
            assertEquals("dxvk-2.4", ContainerUtils.getContainer(app, appId).dxWrapper)
            // The installed package is registered with `ContentsManager` under its entry name.
            assertTrue(ContentsManager(app).getProfileByEntryName("dxvk-2.4") != null)

            compose.onNodeWithText(text(R.string.support_component_restore)).performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForText(text(R.string.support_suggestion_restore_confirm_title), substring = true)
            // As with Install, the Cancel sibling selects the confirmation dialog's button over
            // any other node with the same text.
            compose.onNode(hasText(text(R.string.support_suggestion_restore_confirm)) and hasAnySibling(hasText(text(R.string.cancel)))).performClick()
            compose.waitForText(text(R.string.support_suggestion_restored), substring = true)
        }
        // Checked after the activity closes, against the value read at the start.
        assertEquals(before, ContainerUtils.getContainer(app, appId).dxWrapper)
    }

    @Test
    fun anAccountWhoseFreeReportIsUsedIsOfferedThePlans() {
        // Sign-in comes first, so that the trial is counted against this account.
        signIn()
        val appId = game("Second Quest")
        // The account's trial goes to a first report.
        runBlocking { SupportApi.submitReport(JSONObject().put("appId", appId), "first", null) }
        ActivityScenario.launch(MainActivity::class.java).use {
            openDebugReport("Second Quest")
            compose.onNodeWithText(text(R.string.debug_report_what_went_wrong)).performTextInput("Again")
            compose.onNodeWithText(text(R.string.debug_report_send)).performScrollTo().performClick()
            // The plans show the "trial used" reason instead of a conversation.
            compose.waitForText(text(R.string.support_upgrade_reason_trial_used), substring = true)
        }
        // Only the first report's conversation exists.
        assertEquals(1, server.support.conversations.size)
        // Not sent, so it stays on the device.
        assertTrue(DebugReportUtils.newestReport(app, appId) != null)
    }

    @Test
    fun withDiscordLinkedTheReportIsPostedToAThread() {
        game("Thread Quest")
        ActivityScenario.launch(MainActivity::class.java).use {
            openDebugReport("Thread Quest")
            compose.onNodeWithText(text(R.string.debug_report_what_went_wrong)).performTextInput("No sound")
            // Switches the sheet from in-app support to the Discord route.
            compose.onNodeWithText(text(R.string.debug_report_use_discord)).performScrollTo().performClick()
            compose.onNodeWithText(text(R.string.debug_report_connect_discord)).performScrollTo().performClick()
            // The stand-in approves the link on its first poll.
            compose.waitUntil(20_000) { PrefManager.discordRelayTokenPresent.value }
            // Closes the linking dialog so the send button can be reached.
            compose.onNodeWithText(text(R.string.close)).performClick()
            compose.onNodeWithText(text(R.string.debug_report_send)).performScrollTo().performClick()
            // Matches the success title exactly, not as a substring.
            compose.waitForText(text(R.string.debug_report_success_title))
        }
        // The thread's text is the description typed into the sheet.
        assertEquals("No sound", server.support.threads.values.single().getString("text"))
    }
}
