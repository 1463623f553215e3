/*
 * Captures the arguments of one supportChatScreenBody call, including its changed and defaults
 * values. When invoked, it replays them with the composer and force value given at restart.
 */
package app.jalmetra.ui.screen.support

import androidx.compose.foundation.BorderStroke
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Calls [supportChatScreenBody] again with the captured arguments when its composition scope restarts. */
class SupportChatScreenBodyRestarter(
    val modifier: Modifier,
    val color: Long,
    val border: BorderStroke,
    val enabled: Boolean,
    val content: Function2<Composer, Int, Unit>,
    val changed: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, force: Int) {
        // The argument order follows supportChatScreenBody's parameters, with composer and force
        // appended last.
        supportChatScreenBody(modifier, color, border, enabled, content, changed, defaults, composer, force)
    }
}
