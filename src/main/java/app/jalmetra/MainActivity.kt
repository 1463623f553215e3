package app.jalmetra

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.jalmetra.ui.PluviaMain
import app.jalmetra.ui.theme.PluviaTheme

/**
 * The launcher activity: the app's theme around the navigation host. [EXTRA_ROUTE] opens another
 * destination than the home screen.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        resources.displayMetrics.let { PluviaApp.nativeDisplaySize = "${it.widthPixels}x${it.heightPixels}" }
        val route = intent?.getStringExtra(EXTRA_ROUTE)
        setContent {
            PluviaTheme {
                if (route != null) PluviaMain(startRoute = route) else PluviaMain()
            }
        }
    }

    companion object {
        const val EXTRA_ROUTE = "app.jalmetra.ROUTE"
    }
}
