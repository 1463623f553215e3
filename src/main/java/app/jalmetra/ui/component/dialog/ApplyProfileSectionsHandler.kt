/*
 * Runs the apply step once the user confirms a set of sections. Invoking it with that set builds
 * an ApplyProfileCall as the task and an OnProfileAppliedHandler as the success callback. Both are
 * passed to runIo on the given scope, together with the loading flag and the failureMessage state.
 * The section set is fixed into the call at that moment, so each confirmation creates fresh
 * objects.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import app.jalmetra.inputcontrols.ControlProfileSection
import com.winlator.container.Container
import com.winlator.inputcontrols.ControlsProfile
import com.winlator.inputcontrols.InputControlsManager
import kotlinx.coroutines.CoroutineScope

/**
 * Implements (Set<ControlProfileSection>) -> Unit, the type that ApplyProfileAction stores as
 * SectionAction.onConfirm.
 */
internal class ApplyProfileSectionsHandler(
    private val context: Context,
    private val container: Container,
    private val manager: InputControlsManager,
    private val profile: ControlsProfile,
    private val onProfileApplied: (ControlsProfile) -> Unit,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val libraryListState: LazyListState,
    private val entries: MutableState<List<ProfileLibraryEntry>>,
    private val appliedSources: MutableState<Map<ControlProfileSection, Int>>,
    private val failureMessage: MutableState<String>,
    private val snackbarHostState: SnackbarHostState,
) : (Set<ControlProfileSection>) -> Unit {
    override operator fun invoke(sections: Set<ControlProfileSection>) {
        // Only the call object receives the chosen sections. The success handler instead receives
        // the list, entries, appliedSources and snackbar state so it can refresh and report.
        scope.runIo(
            loading = loading,
            context = context,
            failureMessage = failureMessage,
            task = ApplyProfileCall(context, container, manager, profile, sections),
            onSuccess = OnProfileAppliedHandler(
                onProfileApplied,
                context,
                scope,
                loading,
                manager,
                container,
                libraryListState,
                entries,
                appliedSources,
                failureMessage,
                snackbarHostState,
            ),
        )
    }
}
