/*
 * Opens the section picker for saving the current controls back into a profile. Invoking it stores
 * a SectionAction whose onConfirm is an UpdateProfileSectionsHandler. Unlike ApplyProfileAction,
 * it offers every ControlProfileSection, preselects some of them, uses the save string on the
 * confirm button, and takes no onProfileApplied callback.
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
 * If appliedSections is empty, the preview's sections are preselected instead.
 */
internal class UpdateProfileAction(
    private val context: Context,
    private val appliedSections: Set<ControlProfileSection>,
    private val preview: ControlProfilePreview,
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
    private val sectionAction: MutableState<SectionAction?>,
) : () -> Unit {
    override operator fun invoke() {
        // All enum entries are shown regardless of the preview. For example, an empty
        // appliedSections with two sections in preview.sections preselects those two. A non-empty
        // appliedSections is used as it is, and the preview is then ignored for preselection.
        sectionAction.value = SectionAction(
            title = context.getString(R.string.control_profile_update_current),
            visibleSections = ControlProfileSection.entries.toSet(),
            preselected = appliedSections.ifEmpty { preview.sections },
            confirmLabel = context.getString(R.string.save),
            onConfirm = UpdateProfileSectionsHandler(
                context,
                container,
                manager,
                profile,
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
