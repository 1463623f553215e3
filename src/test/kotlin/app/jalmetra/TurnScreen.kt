package app.jalmetra

import android.app.Activity
import android.content.res.Configuration
import androidx.test.core.app.ActivityScenario

/**
 * The screen turns to landscape, as Android hands it on: an activity that declares the change in
 * its manifest (`configChanges`) is told of it, any other is recreated.
 */
fun <A : Activity> ActivityScenario<A>.turnToLandscape() {
    var handled = false
    onActivity { activity ->
        val current = activity.resources.configuration
        val turned = Configuration(current).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
            screenWidthDp = current.screenHeightDp
            screenHeightDp = current.screenWidthDp
        }
        val declared = activity.packageManager.getActivityInfo(activity.componentName, 0).configChanges
        handled = current.diff(turned) and declared.inv() == 0
        if (handled) activity.onConfigurationChanged(turned)
    }
    if (!handled) recreate()
}
