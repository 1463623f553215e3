/*
 * Runs after a successful save. It calls refresh with the shared library state and then calls
 * success with the saved-message string on snackbarHostState, without calling back to the screen
 * the way the apply flow does.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import app.jalmetra.R
import app.jalmetra.inputcontrols.ControlProfileSection
import com.winlator.container.Container
import com.winlator.inputcontrols.ControlsProfile
import com.winlator.inputcontrols.InputControlsManager
import kotlinx.coroutines.CoroutineScope

/**
 * Implements (ControlsProfile) -> Unit so that its type matches the ControlsProfile result of
 * UpdateProfileCall.
 */
internal class UpdateProfileSavedHandler(
    private val context: Context,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val manager: InputControlsManager,
    private val container: Container,
    private val libraryListState: LazyListState,
    private val entries: MutableState<List<ProfileLibraryEntry>>,
    private val appliedSources: MutableState<Map<ControlProfileSection, Int>>,
    private val failureMessage: MutableState<String>,
    private val snackbarHostState: SnackbarHostState,
) : (ControlsProfile) -> Unit {
    override operator fun invoke(updated: ControlsProfile) {
        // scrollApplied is not passed here, so refresh falls back to its own default. The apply
        // flow passes true instead.
        refresh(
            scope = scope,
            loading = loading,
            manager = manager,
            context = context,
            container = container,
            libraryListState = libraryListState,
            entries = entries,
            appliedSources = appliedSources,
            failureMessage = failureMessage,
        )
        // The message is requested after the refresh call, on the same scope.
        success(
            scope,
            snackbarHostState,
            context.getString(R.string.control_profile_saved),
        )
    }
}
