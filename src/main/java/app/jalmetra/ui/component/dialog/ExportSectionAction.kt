/*
 * Opens a section picker for exporting one profile and, on confirmation, launches exportLauncher
 * with a suggested file name. Invoking only sets sectionActionState to a SectionAction that uses
 * the export string for both title and button and offers every section of the preview.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import app.jalmetra.R
import app.jalmetra.inputcontrols.ControlProfilePreview
import app.jalmetra.inputcontrols.ControlProfileSection
import com.winlator.inputcontrols.ControlsProfile

internal class ExportSectionAction(
    private val context: Context,
    private val profilePreview: ControlProfilePreview,
    private val profile: ControlsProfile,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val pendingExportState: MutableState<Pair<ControlsProfile, Set<ControlProfileSection>>?>,
    private val sectionActionState: MutableState<SectionAction?>,
) : () -> Unit {
    override fun invoke() {
        sectionActionState.value = SectionAction(
            title = context.getString(R.string.control_profile_export),
            visibleSections = profilePreview.sections,
            confirmLabel = context.getString(R.string.control_profile_export),
            onConfirm = { selectedSections ->
                pendingExportState.value = profile to selectedSections
                exportLauncher.launch("${safeFileName(profile.name)}.icp")
            },
        )
    }
}
