/*
 * Opens the section picker for applying a library profile. Invoking this object stores a
 * SectionAction in sectionAction, and that action's onConfirm is an ApplyProfileSectionsHandler
 * built from the same context, container, manager, profile and UI state. Nothing is applied here;
 * the work starts only when that handler is called with the chosen sections.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import app.jalmetra.R
import app.jalmetra.inputcontrols.ControlProfilePreview
import app.jalmetra.inputcontrols.ControlProfileSection
import com.winlator.container.Container
import com.winlator.inputcontrols.ControlsProfile
import com.winlator.inputcontrols.InputControlsManager
import kotlinx.coroutines.CoroutineScope

/**
 * Implements () -> Unit, so an instance can be passed wherever a no-argument click callback is
 * expected. It holds every value the later apply steps need and forwards each one unchanged.
 */
internal class ApplyProfileAction(
    private val context: Context,
    private val preview: ControlProfilePreview,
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
    private val sectionAction: MutableState<SectionAction?>,
) : () -> Unit {
    override operator fun invoke() {
        // Only the sections reported by the preview are offered, and the same string is used for
        // the title and the confirm label. No preselected argument is given here, unlike in
        // UpdateProfileAction.
        sectionAction.value = SectionAction(
            title = context.getString(R.string.control_profile_apply),
            visibleSections = preview.sections,
            confirmLabel = context.getString(R.string.control_profile_apply),
            onConfirm = ApplyProfileSectionsHandler(
                context,
                container,
                manager,
                profile,
                onProfileApplied,
                scope,
                loading,
                libraryListState,
                entries,
                appliedSources,
                failureMessage,
                snackbarHostState,
            ),
        )
    }
}
