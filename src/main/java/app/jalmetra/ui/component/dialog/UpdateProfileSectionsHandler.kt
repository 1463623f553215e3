/*
 * Runs the save step once sections are confirmed in the update dialog. It builds an
 * UpdateProfileCall with the chosen sections as the task and an UpdateProfileSavedHandler as the
 * success callback. Both are handed to runIo together with the loading flag and the failureMessage
 * state. It mirrors ApplyProfileSectionsHandler but carries no onProfileApplied callback.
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
 * Implements the confirm callback type that UpdateProfileAction stores in SectionAction.onConfirm.
 * Each invocation builds a new task for the sections passed in.
 */
internal class UpdateProfileSectionsHandler(
    private val context: Context,
    private val container: Container,
    private val manager: InputControlsManager,
    private val profile: ControlsProfile,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val libraryListState: LazyListState,
    private val entries: MutableState<List<ProfileLibraryEntry>>,
    private val appliedSources: MutableState<Map<ControlProfileSection, Int>>,
    private val failureMessage: MutableState<String>,
    private val snackbarHostState: SnackbarHostState,
) : (Set<ControlProfileSection>) -> Unit {
    override operator fun invoke(sections: Set<ControlProfileSection>) {
        // The same scope and loading flag are given to the saved handler, so its refresh uses the
        // same state as this save.
        scope.runIo(
            loading = loading,
            context = context,
            failureMessage = failureMessage,
            task = UpdateProfileCall(context, container, manager, profile, sections),
            onSuccess = UpdateProfileSavedHandler(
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
