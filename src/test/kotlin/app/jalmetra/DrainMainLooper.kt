package app.jalmetra

import android.os.Looper
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * Runs what the main looper still holds once a test is over (outside the compose rule, after the
 * activity closed). Robolectric drops it when it resets the looper for the next test; Compose's main
 * dispatcher, whose message it may be, would then wait for it for the rest of the JVM, and under a
 * queued test dispatcher no later test's state change would ever be applied ("Compose did not get
 * idle").
 */
class DrainMainLooper : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            base.evaluate()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
