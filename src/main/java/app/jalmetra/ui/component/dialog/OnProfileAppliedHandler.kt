/*
 * Reacts to a successful apply in three steps. It first hands the resulting profile to
 * onProfileApplied, then calls refresh with the shared library state, then calls success with the
 * applied-message string on snackbarHostState. The order means the caller's callback has already
 * run by the time the refresh and the message are requested.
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

internal class OnProfileAppliedHandler(
    private val onProfileApplied: (ControlsProfile) -> Unit,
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
    override operator fun invoke(applied: ControlsProfile) {
        // The caller's callback receives the applied profile before any refresh is requested.
        onProfileApplied(applied)
        // Passing scrollApplied = true is the only difference from the refresh call in
        // UpdateProfileSavedHandler, which leaves that argument out.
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
            scrollApplied = true,
        )
        // The message is requested right after the refresh call, on the same scope, and the text
        // is resolved from resources through context.
        success(
            scope,
            snackbarHostState,
            context.getString(R.string.control_profile_applied),
        )
    }
}
