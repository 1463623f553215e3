/*
 * Duplicates a controls profile and then reloads the profile library list, all through
 * scope.runIo. runIo receives the loading flag, context and failure-message state, with the
 * duplication as its first block and a refresh of the list as its trailing block.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import app.jalmetra.inputcontrols.ControlProfileSection
import com.winlator.container.Container
import com.winlator.inputcontrols.ControlsProfile
import com.winlator.inputcontrols.InputControlsManager
import kotlinx.coroutines.CoroutineScope

internal class DuplicateProfileAction(
    private val manager: InputControlsManager,
    private val profile: ControlsProfile,
    private val scope: CoroutineScope,
    private val loadingState: MutableState<Boolean>,
    private val context: Context,
    private val container: Container?,
    private val libraryListState: LazyListState,
    private val entriesState: MutableState<List<ProfileLibraryEntry>>,
    private val appliedSourcesState: MutableState<Map<ControlProfileSection, Int>>,
    private val failureMessageState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.runIo(loadingState, context, failureMessageState, {
            manager.duplicateProfile(profile)
        }) {
            // Every held state is forwarded to refresh, which is why the constructor keeps list,
            // entry and applied-source state that this class never reads itself.
            refresh(scope, loadingState, manager, context, container, libraryListState, entriesState, appliedSourcesState, failureMessageState)
        }
    }
}
