/*
 * Checks the LSX server's answers to GetGameToken and GetProfile over a real loopback socket. The
 * EA endpoints point at the test server, one offer is marked owned, and sealed credentials holding
 * only a refresh token are written where the session reads them. The server is then opened for a
 * launch session of that offer, and the socket talks to it as a game would.
 */
package app.jalmetra.service.ea

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.Crypto
import app.jalmetra.PrefManager
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.BackendStandIn
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.Socket

/** An EA game asks the LSX server for its licence (game token): granted for owned content, refused otherwise. */
@RunWith(RobolectricTestRunner::class)
class EaLsxServerTest {
    private val app: Context = ApplicationProvider.getApplicationContext()

    /**
     * Wraps the request in an LSX envelope under the given id and ends it with a zero byte. The
     * answer is read byte by byte until a zero byte or end of stream (read returns -1); it <= 0
     * catches both.
     */
    private fun Socket.ask(id: Int, request: String): String {
        getOutputStream().write("""<LSX><Request recipient="EbisuSDK" id="$id">$request</Request></LSX>""".toByteArray() + 0)
        val answer = ByteArrayOutputStream()
        while (true) getInputStream().read().also { if (it <= 0) return answer.toString() else answer.write(it) }
    }

    @Test
    fun anOwnedTitleGetsItsLicenceAndAnUnownedOneIsRefused() {
        BackendStandIn.start().use { server ->
            PrefManager.eaAuthBaseUrl = server.eaAuthUrl
            PrefManager.eaServicesBaseUrl = server.eaServicesUrl
            server.ea.owned += "Origin.OFR.50.0001"
            // A stored sign-in whose access token has expired: the server's refresh token renews it.
            Crypto.writeSealedJson(File(app.filesDir, "ea_credentials.enc"), JSONObject()
                .put("user_id", server.ea.userId).put("display_name", "Ea Player").put("refresh_token", server.ea.refreshToken))

            EaLsxServer(EaLaunchSession(app, "Origin.OFR.50.0001"), "game-client").use { lsx ->
                Socket(InetAddress.getLoopbackAddress(), lsx.port).use { game ->
                    val owned = game.ask(1, """<GetGameToken RequestTicket="lk1" TicketEngine="2"/>""")
                    // The request names no content, so the token must be for the session's offer:
                    // its value starts with that offer id and a colon.
                    assertTrue(owned, Regex("""<Response id="1"[^>]*><GameToken value="Origin\.OFR\.50\.0001:[^"]+"/>""").containsMatchIn(owned))
                    val unowned = game.ask(2, """<GetGameToken ContentId="Origin.OFR.50.0002"/>""")
                    // The named offer isn't in the owned list, so the reply must carry the
                    // not_entitled code.
                    assertTrue(unowned, unowned.contains("""<Response id="2" sender="EALS"><ErrorSuccess Code="not_entitled""""))
                    assertTrue(game.ask(3, "<GetProfile/>").contains("""DisplayName="Ea Player""""))
                }
            }
        }
    }
}
