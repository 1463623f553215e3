/*
 * Holds a TextButton that runs rename when clicked. Its content is one fixed composable lambda, so
 * every instance shows the same content.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class RenameButtonContent(
    private val rename: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(onClick = rename, content = `ComposableSingletons$SteamControllerBindingEditorKt`.`lambda$_1484188733`)
    }
}
