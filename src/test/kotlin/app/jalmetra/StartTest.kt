package app.jalmetra

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.data.GOGGame
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The program starts as Android starts it (its graph injects the database), and the home screen lists the library. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun appStartsOnHomeScreenListingTheLibrary() {
        val app = ApplicationProvider.getApplicationContext<PluviaApp>()
        compose.onNodeWithText(compose.activity.getString(R.string.app_name)).assertIsDisplayed()
        // A game the database gains shows on the home screen.
        runBlocking { app.gogGameDao.insert(GOGGame(id = "1207658924", title = "A Library Game")) }
        compose.waitForText("A Library Game")
        compose.onNodeWithText("A Library Game").assertIsDisplayed()
    }
}
