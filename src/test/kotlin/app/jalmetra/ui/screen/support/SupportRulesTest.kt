/*
 * Tests the support screen's rules and the debug report without UI. The chat rules go through
 * chatItems on hand-built conversations. Reports are created, read, found and deleted on disk
 * through DebugReportUtils. Submission refusals come from a local HTTP server whose reply each
 * case swaps before calling SupportReportSubmitter.submit.
 */
package app.jalmetra.ui.screen.support

import androidx.test.core.app.ApplicationProvider
import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.api.SupportApi
import app.jalmetra.ui.component.dialog.state.DebugReportDialogState
import app.jalmetra.utils.ContainerUtils
import app.jalmetra.utils.CustomGameScanner
import app.jalmetra.utils.DebugReportUtils
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/** The rules the support screen and the debug report rest on: what a chat waits for, the report's contents, and how a refusal is read. */
@RunWith(RobolectricTestRunner::class)
class SupportRulesTest {
    private val app = ApplicationProvider.getApplicationContext<PluviaApp>()

    private fun message(id: Long, author: String) = SupportApi.Message(id, author, "m$id", emptyList())

    /**
     * Messages get ids 1, 2, 3… in the order the authors are given; solved is passed through, null
     * meaning no outcome yet.
     */
    private fun conversation(solved: Boolean?, vararg authors: String) =
        SupportApi.Conversation("c", "t", solved, authors.mapIndexed { i, a -> message(i + 1L, a) })

    @Test
    fun aChatWaitsForSupportAfterTheUsersMessageAndForTheOutcomeAfterSupports() {
        assertTrue(chatItems(conversation(null)).isEmpty())
        // After the user's only message the analysing item has first set. After a support reply
        // and another user message it is false.
        assertTrue((chatItems(conversation(null, "user")).last() as ChatItem.Analysing).first)
        assertFalse((chatItems(conversation(null, "user", "support", "user")).last() as ChatItem.Analysing).first)
        // A support reply last, with no outcome given, ends the chat in the outcome prompt.
        assertEquals(ChatItem.OutcomePrompt, chatItems(conversation(null, "user", "support")).last())
        // Once the outcome is given, nothing more is asked.
        assertTrue(chatItems(conversation(true, "user", "support")).last() is ChatItem.Entry)
    }

    @Test
    fun aReportHoldsTheContainersSettingsAndTheLastRunsLogAndTheNewestIsFound() {
        File(CustomGameScanner.managedRoot(app), "Log Quest/lq.exe").apply { parentFile!!.mkdirs(); writeText("MZ") }
        val appId = CustomGameScanner.scan(app).single().appId
        val dxWrapper = ContainerUtils.getContainer(app, appId).dxWrapper
        val first = DebugReportUtils.createReport(app, appId, "Log Quest")
        // A report made before any Wine log exists has no log.
        assertNull(DebugReportUtils.logOf(first))
        DebugReportUtils.wineLogFile(app, appId).apply { parentFile!!.mkdirs(); writeText("err:module:load failed") }
        // Waits two milliseconds so the second report is made strictly after the first.
        Thread.sleep(2)
        val second = DebugReportUtils.createReport(app, appId, "Log Quest")

        val header = DebugReportUtils.readHeader(second)
        assertEquals(appId, header.getString("appId"))
        assertEquals(dxWrapper, header.getJSONObject("container").getString("dxwrapper"))
        assertEquals("err:module:load failed", DebugReportUtils.logOf(second)!!.readText())
        // The newest report is the second. Once it is deleted, newestReport falls back to the
        // first.
        assertEquals(second, DebugReportUtils.newestReport(app, appId))
        DebugReportUtils.deleteReport(second)
        assertEquals(first, DebugReportUtils.newestReport(app, appId))
    }

    @Test
    fun eachRefusalOfAReportIsReadAsItsOutcome() {
        // A var that the server handler reads on each request, so every case can change the reply
        // without a new server.
        var answer = 503 to ""
        // Port 0 binds a free loopback port. A backlog of 0 takes the system default.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                val body = answer.second.toByteArray()
                // Length -1 tells HttpExchange there is no body; otherwise a fixed length is sent
                // and the bytes written.
                ex.sendResponseHeaders(answer.first, if (body.isEmpty()) -1 else body.size.toLong())
                if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
                ex.close()
            }
            start()
        }
        try {
            PrefManager.apiBaseUrl = "http://127.0.0.1:${server.address.port}"
            // commit() writes synchronously, so submit already sees the access token.
            app.getSharedPreferences("jalmetra_account", 0).edit().putString("access_token", "t").commit()
            val dir = DebugReportUtils.createReport(app, "CUSTOM_GAME_9", "Nine")
            val state = DebugReportDialogState(appId = "CUSTOM_GAME_9", reportDir = dir.path, issueText = "x")
            // A 429 is read by its body: fair_use means the limit is reached, and an empty body
            // means rate limited. A 403 carries its error code into Forbidden, and other codes
            // fail as http_<code>.
            val cases = listOf(
                (503 to "") to SupportReportSubmitter.Outcome.Unavailable,
                (429 to """{"error":"fair_use"}""") to SupportReportSubmitter.Outcome.LimitReached,
                (429 to "") to SupportReportSubmitter.Outcome.RateLimited,
                (409 to """{"error":"plan_pending"}""") to SupportReportSubmitter.Outcome.PlanPending,
                (403 to """{"error":"trial_used"}""") to SupportReportSubmitter.Outcome.Forbidden("trial_used"),
                (500 to "") to SupportReportSubmitter.Outcome.Failed("http_500"),
            )
            for ((reply, outcome) in cases) {
                answer = reply
                // The reply pair is the assertion message, naming the failing case.
                assertEquals(reply.toString(), outcome, runBlocking { SupportReportSubmitter.submit(app, state) })
            }
        } finally {
            // In finally, so the port is freed even when an assertion fails.
            server.stop(0)
        }
    }
}
