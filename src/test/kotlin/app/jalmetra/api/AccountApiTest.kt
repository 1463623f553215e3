/*
 * Exercises AccountApi's device sign-in and its authorized requests against a local test server
 * that each test starts and closes. The first test signs in with a device code, sends requests
 * with the session it got and checks that an expired access token is refreshed. The second test
 * signs out and checks that the client sends nothing without a session, and that the server
 * refuses a request that carries no token.
 */
package app.jalmetra.api

import app.jalmetra.PrefManager
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class AccountApiTest {
    private lateinit var server: BackendStandIn

    @Before
    fun startServer() {
        // A new server for each test, so tokens and device codes never carry over from one test to
        // the next.
        server = BackendStandIn.start()
        // Points the app's API base address at this server before any call below builds a request.
        PrefManager.apiBaseUrl = server.baseUrl
    }

    @After
    fun stopServer() = server.close()

    /**
     * Builds a GET of the account endpoint on whatever builder it is given. sendAuthorized calls
     * it with its own builder, and the second test passes a bare one so that no token is attached.
     */
    private fun accountRequest(b: Request.Builder) = b.url(JalmeTraApi.BASE_URL + "/api/account").get()

    @Test
    fun deviceSignInGivesATokenThatAuthorizedRequestsSend() = runBlocking {
        // The cast fails the test with a ClassCastException if startDeviceSignIn returns anything
        // other than Success.
        val start = (AccountApi.startDeviceSignIn() as ApiResult.Success).data
        assertEquals(AccountApi.PollResult.SignedIn, AccountApi.pollDeviceSignIn(start.deviceCode))
        assertTrue(PrefManager.jalmeTraSignedIn.value)
        // A code is good for one sign-in only.
        assertEquals(AccountApi.PollResult.Expired, AccountApi.pollDeviceSignIn(start.deviceCode))

        // sendAuthorized hands the response to the lambda, so the test gets the HTTP status back;
        // 200 shows that the token from the poll was sent.
        assertEquals(200, AccountApi.sendAuthorized(::accountRequest) { it.code })
        val account = (AccountApi.fetchAccount() as ApiResult.Success).data
        assertEquals("none", account.tier)
        assertEquals(account, AccountApi.account.value)

        // An expired access token is refreshed once and the request goes through.
        server.expireAccessTokens()
        // The same call still gives 200 after the server expired its tokens, so the refresh
        // happened inside sendAuthorized.
        assertEquals(200, AccountApi.sendAuthorized(::accountRequest) { it.code })
    }

    @Test
    fun withoutASessionTheAccountIsRefused() = runBlocking {
        AccountApi.signOut()
        // With no session, sendAuthorized returns null, while fetchAccount still comes back as an
        // HttpError carrying 401.
        assertNull(AccountApi.sendAuthorized(::accountRequest) { it.code })
        assertEquals(401, (AccountApi.fetchAccount() as ApiResult.HttpError).code)
        // The server itself refuses a request without a token.
        val plain = JalmeTraApi.httpClient.newCall(accountRequest(Request.Builder()).build()).execute()
        assertEquals(401, plain.code)
    }
}
