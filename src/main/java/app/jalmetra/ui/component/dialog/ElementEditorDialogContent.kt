/*
 * Builds the body of an editor dialog for one control element as a scrolling column of titled
 * settings groups, each filled by one section composable. The class only stores state holders made
 * by its caller and hands subsets of them to the sections, so an edit made in one section shows up
 * in the others and reaches the caller through the same MutableState objects. Every section except
 * Info receives hasUnsavedChanges, so any of them can mark the dialog as changed. Which optional
 * groups appear depends on the type selected by currentTypeIndex, which is read during
 * composition.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.alorma.compose.settings.ui.SettingsGroup
import com.winlator.inputcontrols.ControlElement
import com.winlator.widget.InputControlsView

/**
 * State holders are stored by reference, not as values, so the sections read and write the
 * caller's own objects and recompose when any of them changes.
 */
class ElementEditorDialogContent(
    private val types: Array<ControlElement.Type>,
    private val element: ControlElement,
    private val view: InputControlsView,
    private val currentText: MutableState<String>,
    private val initialDisplayText: String,
    private val currentTextEdited: MutableState<Boolean>,
    private val originalText: MutableState<String>,
    private val hasUnsavedChanges: MutableState<Boolean>,
    private val currentTypeIndex: MutableIntState,
    private val currentShape: MutableState<ControlElement.Shape>,
    private val bindingsRefreshKey: MutableIntState,
    private val bindingSlotToEdit: MutableState<Pair<Int, String>?>,
    private val rangeTypeLabels: List<String>,
    private val rangeTypes: List<ControlElement.Range>,
    private val currentRangeTypeIndex: MutableIntState,
    private val currentVisibleSegments: MutableIntState,
    private val currentOrientation: MutableIntState,
    private val currentScrollLocked: MutableState<Boolean>,
    private val movementTypeLabels: List<String>,
    private val lookTypeLabels: List<String>,
    private val currentMovementTypeIndex: MutableIntState,
    private val currentLookTypeIndex: MutableIntState,
    private val currentLookSensitivity: MutableFloatState,
    private val currentJoystickSize: MutableFloatState,
    private val currentButtonColor: MutableIntState,
    private val currentButtonActiveColor: MutableIntState,
    private val currentButtonOpacity: MutableFloatState,
    private val currentButtonStrokeScale: MutableFloatState,
    private val currentButtonColorText: MutableState<String>,
    private val currentButtonActiveColorText: MutableState<String>,
    private val currentButtonActiveColorCustom: MutableState<Boolean>,
    private val currentButtonOpacityInherited: MutableState<Boolean>,
    private val currentScale: MutableFloatState,
    private val showSizeAdjuster: MutableState<Boolean>,
    private val currentToggleSwitch: MutableState<Boolean>,
    private val currentLookThrough: MutableState<Boolean>,
    private val context: Context,
    private val currentLegacyShooterLookThrough: MutableState<Boolean>,
) {
    // Modifier order matters here: padding comes before verticalScroll, so the scroll viewport
    // itself is inset by the caller's padding rather than the padding scrolling away with the
    // content.
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // rememberScrollState keeps the scroll offset across recompositions caused by edits in any
        // section.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
                SettingsGroup(title = { Text(text = "General") }) {
                    // The type index and shape holders given here are also given to Appearance, so
                    // a change made in either section is seen by the other.
                    ElementEditorDialogSection1(element,view,currentText,initialDisplayText,currentTextEdited,originalText,hasUnsavedChanges,currentTypeIndex,currentShape,bindingsRefreshKey)
                }
                // Rebuild the bindings section whenever the refresh key changes
                key(bindingsRefreshKey.intValue) {
                    SettingsGroup(title = { Text(text = "Bindings") }) {
                        // The section also gets bindingsRefreshKey, the holder read by the
                        // surrounding key; when its value changes, this group's remembered state
                        // is thrown away and built again.
                        ElementEditorDialogSection2(element,view,hasUnsavedChanges,bindingsRefreshKey,bindingSlotToEdit)
                    }
                }

                // RANGE-specific UI
                val selectedType = types[currentTypeIndex.intValue]
                // types[currentTypeIndex] throws if the index is outside 0 until types.size, so
                // the index must stay in range. Because intValue is read here, changing the type
                // recomposes this column; for example, switching away from RANGE_BUTTON removes
                // the Range group and its composition state.
                if (selectedType == ControlElement.Type.RANGE_BUTTON) {
                    SettingsGroup(title = { Text(text = "Range") }) {
                        ElementEditorDialogSection3(rangeTypeLabels,element,view,rangeTypes,currentRangeTypeIndex,currentVisibleSegments,hasUnsavedChanges,currentOrientation,currentScrollLocked)
                    }
                }

                // Shooter Mode UI (movement & look)
                if (selectedType == ControlElement.Type.SHOOTER_MODE) {
                    SettingsGroup(title = { Text(text = "Shooter Mode") }) {
                        // Receives only the label lists and the movement, look, sensitivity and
                        // joystick-size holders, not the element or the view.
                        ElementEditorDialogSection4(movementTypeLabels,lookTypeLabels,currentMovementTypeIndex,hasUnsavedChanges,currentLookTypeIndex,currentLookSensitivity,currentJoystickSize)
                    }
                }

                SettingsGroup(title = { Text(text = "Appearance") }) {
                    // Appearance takes the widest set of holders, including types,
                    // currentTypeIndex, context and view.
                    ElementEditorDialogSection5(types,element,currentTypeIndex,currentText,currentShape,currentOrientation,currentVisibleSegments,currentButtonColor,currentButtonActiveColor,currentButtonOpacity,currentButtonStrokeScale,currentButtonColorText,hasUnsavedChanges,currentButtonActiveColorText,currentButtonActiveColorCustom,currentButtonOpacityInherited,currentScale,showSizeAdjuster,currentToggleSwitch,currentLookThrough,context,view,currentLegacyShooterLookThrough)
                }

                SettingsGroup(title = { Text(text = "Info") }) {
                    // Info gets only the element and no state holders, so it cannot set
                    // hasUnsavedChanges.
                    ElementEditorDialogSection6(element)
                }
        }
    }
}
