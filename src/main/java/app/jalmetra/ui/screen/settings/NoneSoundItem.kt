/*
 * Draws the lazy-list row for choosing no sound pack. The row shows as checked when settings has a
 * null activePackId. Selecting it runs ClearActivePackAction through runAction on the stored
 * scope, and the row is tied to the uiNoneFocus requester.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource

import app.jalmetra.R
import app.jalmetra.theme.sound.SoundSettings

import kotlinx.coroutines.CoroutineScope

internal class NoneSoundItem(
    private val scope: CoroutineScope,
    private val uiNoneFocus: FocusRequester,
    private val settings: State<SoundSettings>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SoundPackRow(
            title = stringResource(R.string.themes_sounds_none),
            detail = null,
            checked = settings.value.activePackId == null,
            onSelect = remember(scope) { { scope.runAction { ClearActivePackAction()() } } },
            focusRequester = uiNoneFocus,
        )
    }
}
