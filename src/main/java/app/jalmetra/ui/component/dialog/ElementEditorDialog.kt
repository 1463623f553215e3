package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.jalmetra.R
import app.jalmetra.data.ShooterModeConfig
import app.jalmetra.ui.component.RingIconButton
import app.jalmetra.ui.component.settings.SettingsListDropdown
import app.jalmetra.ui.component.settings.SettingsMenuLink
import app.jalmetra.ui.component.settings.SettingsSwitch
import app.jalmetra.ui.theme.ThemedAlertDialog
import com.winlator.inputcontrols.Binding
import com.winlator.inputcontrols.ControlElement
import com.winlator.widget.InputControlsView
import kotlin.math.roundToInt

private val TYPE_LABELS = listOf("Button", "D-pad", "Stick", "Trackpad", "Range button", "Shooter mode")

/**
 * Edits one on-screen control of [view]'s layout, full screen: the sections work on a copy of
 * [element], which Save hands to [onSave] with the edits.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ElementEditorDialog(element: ControlElement, view: InputControlsView, onDismiss: () -> Unit, onSave: (ControlElement) -> Unit) {
    val draft = remember(element) { ControlElement.fromJson(element.toJson())!! }
    val types = ControlElement.Type.entries.toTypedArray()
    val rangeTypes = ControlElement.Range.entries.toList()
    val text = remember(element) { mutableStateOf(element.text) }
    val textEdited = remember(element) { mutableStateOf(false) }
    val originalText = remember(element) { mutableStateOf(element.text) }
    val unsaved = remember(element) { mutableStateOf(false) }
    val typeIndex = remember(element) { mutableIntStateOf(element.type.ordinal) }
    val shape = remember(element) { mutableStateOf(element.shape) }
    val bindingsKey = remember(element) { mutableIntStateOf(0) }
    val slotToEdit = remember(element) { mutableStateOf<Pair<Int, String>?>(null) }
    val rangeIndex = remember(element) { mutableIntStateOf(element.range.ordinal) }
    val segments = remember(element) { mutableIntStateOf(element.visibleSegments) }
    val orientation = remember(element) { mutableIntStateOf(element.orientation) }
    val scrollLocked = remember(element) { mutableStateOf(element.scrollLocked) }
    val movementIndex = remember(element) { mutableIntStateOf(ShooterModeConfig.MOVEMENT_TYPES.indexOf(element.shooter.movementType).coerceAtLeast(0)) }
    val lookIndex = remember(element) { mutableIntStateOf(ShooterModeConfig.LOOK_TYPES.indexOf(element.shooter.lookType).coerceAtLeast(0)) }
    val lookSensitivity = remember(element) { mutableFloatStateOf(element.shooter.lookSensitivityX) }
    val joystickSize = remember(element) { mutableFloatStateOf(element.shooter.movementJoystickSize) }
    val color = remember(element) { mutableIntStateOf(element.color) }
    val activeColor = remember(element) { mutableIntStateOf(element.activeColor ?: element.color) }
    val opacity = remember(element) { mutableFloatStateOf(element.opacity ?: 1f) }
    val strokeScale = remember(element) { mutableFloatStateOf(element.strokeScale) }
    val colorText = remember(element) { mutableStateOf(hexColor(element.color)) }
    val activeColorText = remember(element) { mutableStateOf(hexColor(activeColor.intValue)) }
    val activeColorCustom = remember(element) { mutableStateOf(element.activeColor != null) }
    val opacityInherited = remember(element) { mutableStateOf(element.opacity == null) }
    val scale = remember(element) { mutableFloatStateOf(element.scale) }
    val showSizeAdjuster = remember(element) { mutableStateOf(false) }
    val toggleSwitch = remember(element) { mutableStateOf(element.toggleSwitch) }
    val lookThrough = remember(element) { mutableStateOf(element.lookThrough) }
    val shooterLookThrough = remember(element) { mutableStateOf(element.shooter.buttonLookThroughEnabled) }
    val content = ElementEditorDialogContent(
        types, draft, view, text, element.text, textEdited, originalText, unsaved, typeIndex, shape, bindingsKey, slotToEdit,
        rangeTypes.map { it.name.lowercase().replaceFirstChar(Char::uppercase) }, rangeTypes, rangeIndex, segments, orientation, scrollLocked,
        movementTypeLabels(), lookTypeLabels(), movementIndex, lookIndex, lookSensitivity, joystickSize,
        color, activeColor, opacity, strokeScale, colorText, activeColorText, activeColorCustom, opacityInherited, scale,
        showSizeAdjuster, toggleSwitch, lookThrough, LocalContext.current, shooterLookThrough,
    )
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Scaffold(
            topBar = {
                CenterAlignedTopAppBar(
                    title = { Text("Edit control") },
                    navigationIcon = { NavigationIcon(onDismiss)() },
                    actions = {
                        RingIconButton(onClick = {
                            draft.text = text.value
                            draft.shape = shape.value
                            draft.range = rangeTypes[rangeIndex.intValue]
                            draft.visibleSegments = segments.intValue
                            draft.orientation = orientation.intValue
                            draft.scrollLocked = scrollLocked.value
                            // The vertical look keeps its ratio to the horizontal one.
                            draft.shooter = draft.shooter.copy(
                                movementType = ShooterModeConfig.MOVEMENT_TYPES[movementIndex.intValue],
                                lookType = ShooterModeConfig.LOOK_TYPES[lookIndex.intValue],
                                lookSensitivityX = lookSensitivity.floatValue,
                                lookSensitivityY = draft.shooter.lookSensitivityY * lookSensitivity.floatValue / draft.shooter.lookSensitivityX,
                                movementJoystickSize = joystickSize.floatValue,
                                buttonLookThroughEnabled = shooterLookThrough.value,
                            )
                            draft.color = color.intValue
                            draft.activeColor = activeColor.intValue.takeIf { activeColorCustom.value }
                            draft.opacity = opacity.floatValue.takeUnless { opacityInherited.value }
                            draft.strokeScale = strokeScale.floatValue
                            draft.scale = scale.floatValue
                            draft.toggleSwitch = toggleSwitch.value
                            draft.lookThrough = lookThrough.value
                            onSave(draft)
                        }) {
                            Icon(Icons.Default.Check, contentDescription = stringResource(R.string.save))
                        }
                    },
                )
            },
        ) { padding -> content(padding) }
    }
    slotToEdit.value?.let { (slot, label) ->
        ThemedAlertDialog(
            onDismissRequest = { slotToEdit.value = null },
            title = { Text(label) },
            text = {
                LazyColumn(Modifier.heightIn(max = 400.dp)) {
                    items(Binding.entries) { binding ->
                        TextButton(onClick = {
                            while (draft.bindings.size <= slot) draft.bindings += Binding.NONE
                            draft.bindings[slot] = binding
                            unsaved.value = true
                            slotToEdit.value = null
                            bindingsKey.intValue++
                        }) { Text(binding.name) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { slotToEdit.value = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

private fun hexColor(color: Int) = "#%08X".format(color)

private fun parseColor(text: String): Int? = text.removePrefix("#").takeIf { it.length == 6 || it.length == 8 }
    ?.toLongOrNull(16)?.let { (if (text.removePrefix("#").length == 6) it or 0xFF000000 else it).toInt() }

/** General: the control's label, type and shape. A new type has other binding slots. */
@Composable
internal fun ElementEditorDialogSection1(
    element: ControlElement,
    view: InputControlsView,
    currentText: MutableState<String>,
    initialDisplayText: String,
    currentTextEdited: MutableState<Boolean>,
    originalText: MutableState<String>,
    hasUnsavedChanges: MutableState<Boolean>,
    currentTypeIndex: MutableIntState,
    currentShape: MutableState<ControlElement.Shape>,
    bindingsRefreshKey: MutableIntState,
) {
    OutlinedTextField(
        value = currentText.value,
        onValueChange = {
            currentText.value = it
            currentTextEdited.value = it != originalText.value
            hasUnsavedChanges.value = true
        },
        label = { Text("Label") },
        placeholder = { Text(initialDisplayText) },
        singleLine = true,
        modifier = Modifier.padding(horizontal = 16.dp),
    )
    SettingsListDropdown(value = currentTypeIndex.intValue, items = TYPE_LABELS, title = { Text("Type") }, onItemSelected = {
        currentTypeIndex.intValue = it
        element.type = ControlElement.Type.entries[it]
        hasUnsavedChanges.value = true
        bindingsRefreshKey.intValue++
    })
    SettingsListDropdown(value = currentShape.value.ordinal, items = listOf("Circle", "Square", "Rounded square"), title = { Text("Shape") }, onItemSelected = {
        currentShape.value = ControlElement.Shape.entries[it]
        hasUnsavedChanges.value = true
    })
}

/** Bindings: what each of the type's slots sends; a slot opens the picker. */
@Composable
internal fun ElementEditorDialogSection2(
    element: ControlElement,
    view: InputControlsView,
    hasUnsavedChanges: MutableState<Boolean>,
    bindingsRefreshKey: MutableIntState,
    bindingSlotToEdit: MutableState<Pair<Int, String>?>,
) {
    val slots = element.bindingSlots()
    if (slots.isEmpty()) Text("This type sends no bindings of its own.", Modifier.padding(16.dp))
    slots.forEachIndexed { i, label ->
        SettingsMenuLink(
            title = { Text(label) },
            subtitle = { Text(element.bindings.getOrElse(i) { Binding.NONE }.name) },
            onClick = { bindingSlotToEdit.value = i to label },
        )
    }
}

/** Range: which keys, how many show at once, which way they run and whether a drag scrolls them. */
@Composable
internal fun ElementEditorDialogSection3(
    rangeTypeLabels: List<String>,
    element: ControlElement,
    view: InputControlsView,
    rangeTypes: List<ControlElement.Range>,
    currentRangeTypeIndex: MutableIntState,
    currentVisibleSegments: MutableIntState,
    hasUnsavedChanges: MutableState<Boolean>,
    currentOrientation: MutableIntState,
    currentScrollLocked: MutableState<Boolean>,
) {
    SettingsListDropdown(value = currentRangeTypeIndex.intValue, items = rangeTypeLabels, title = { Text("Keys") }, onItemSelected = {
        currentRangeTypeIndex.intValue = it
        currentVisibleSegments.intValue = currentVisibleSegments.intValue.coerceAtMost(rangeTypes[it].keys.size)
        hasUnsavedChanges.value = true
    })
    SettingsSliderBlock(
        title = "Keys shown",
        subtitle = "How many keys the button shows at once",
        value = currentVisibleSegments.intValue.toFloat(),
        valueRange = 1f..rangeTypes[currentRangeTypeIndex.intValue].keys.size.toFloat(),
        displayValue = currentVisibleSegments.intValue.toString(),
        onValueChange = {
            currentVisibleSegments.intValue = it.roundToInt()
            hasUnsavedChanges.value = true
        },
    )
    SettingsListDropdown(value = currentOrientation.intValue, items = listOf("Across", "Down"), title = { Text("Orientation") }, onItemSelected = {
        currentOrientation.intValue = it
        hasUnsavedChanges.value = true
    })
    SettingsSwitch(title = { Text("Lock scrolling") }, subtitle = { Text("A drag along the keys no longer scrolls them") }, state = currentScrollLocked.value, onCheckedChange = {
        currentScrollLocked.value = it
        hasUnsavedChanges.value = true
    })
}

/** Shooter mode: what its movement zone moves with, how its look zone looks, and how fast and big. */
@Composable
internal fun ElementEditorDialogSection4(
    movementTypeLabels: List<String>,
    lookTypeLabels: List<String>,
    currentMovementTypeIndex: MutableIntState,
    hasUnsavedChanges: MutableState<Boolean>,
    currentLookTypeIndex: MutableIntState,
    currentLookSensitivity: MutableFloatState,
    currentJoystickSize: MutableFloatState,
) {
    SettingsListDropdown(value = currentMovementTypeIndex.intValue, items = movementTypeLabels, title = { Text(stringResource(R.string.movement_type)) }, onItemSelected = {
        currentMovementTypeIndex.intValue = it
        hasUnsavedChanges.value = true
    })
    SettingsListDropdown(value = currentLookTypeIndex.intValue, items = lookTypeLabels, title = { Text(stringResource(R.string.look_type)) }, onItemSelected = {
        currentLookTypeIndex.intValue = it
        hasUnsavedChanges.value = true
    })
    SettingsSliderBlock(
        title = "Look sensitivity", subtitle = "Mouse movement per finger movement", value = currentLookSensitivity.floatValue,
        valueRange = 0.1f..10f, displayValue = "%.2f×".format(currentLookSensitivity.floatValue),
        onValueChange = {
            currentLookSensitivity.floatValue = it
            hasUnsavedChanges.value = true
        },
    )
    SettingsSliderBlock(
        title = "Movement stick size", subtitle = "How far a push goes before it moves", value = currentJoystickSize.floatValue,
        valueRange = 0.5f..3f, displayValue = "%.2f×".format(currentJoystickSize.floatValue),
        onValueChange = {
            currentJoystickSize.floatValue = it
            hasUnsavedChanges.value = true
        },
    )
}

/**
 * Appearance: colours (as #AARRGGBB or #RRGGBB), opacity, outline, size, and how a button acts: as
 * a toggle switch, or looking as its finger moves. Shooter mode's look-through makes every button
 * look while shooter mode is in the layout.
 */
@Composable
internal fun ElementEditorDialogSection5(
    types: Array<ControlElement.Type>,
    element: ControlElement,
    currentTypeIndex: MutableIntState,
    currentText: MutableState<String>,
    currentShape: MutableState<ControlElement.Shape>,
    currentOrientation: MutableIntState,
    currentVisibleSegments: MutableIntState,
    currentButtonColor: MutableIntState,
    currentButtonActiveColor: MutableIntState,
    currentButtonOpacity: MutableFloatState,
    currentButtonStrokeScale: MutableFloatState,
    currentButtonColorText: MutableState<String>,
    hasUnsavedChanges: MutableState<Boolean>,
    currentButtonActiveColorText: MutableState<String>,
    currentButtonActiveColorCustom: MutableState<Boolean>,
    currentButtonOpacityInherited: MutableState<Boolean>,
    currentScale: MutableFloatState,
    showSizeAdjuster: MutableState<Boolean>,
    currentToggleSwitch: MutableState<Boolean>,
    currentLookThrough: MutableState<Boolean>,
    context: Context,
    view: InputControlsView,
    currentLegacyShooterLookThrough: MutableState<Boolean>,
) {
    ColorField("Colour", currentButtonColorText, currentButtonColor, hasUnsavedChanges)
    SettingsSwitch(title = { Text("Own pressed colour") }, state = currentButtonActiveColorCustom.value, onCheckedChange = {
        currentButtonActiveColorCustom.value = it
        hasUnsavedChanges.value = true
    })
    if (currentButtonActiveColorCustom.value) ColorField("Pressed colour", currentButtonActiveColorText, currentButtonActiveColor, hasUnsavedChanges)
    SettingsSwitch(title = { Text("Overlay opacity") }, subtitle = { Text("As the other controls") }, state = currentButtonOpacityInherited.value, onCheckedChange = {
        currentButtonOpacityInherited.value = it
        hasUnsavedChanges.value = true
    })
    if (!currentButtonOpacityInherited.value) {
        SettingsSliderBlock(
            title = "Opacity", subtitle = "This control's own", value = currentButtonOpacity.floatValue, valueRange = 0.1f..1f,
            displayValue = "${(currentButtonOpacity.floatValue * 100).roundToInt()}%",
            onValueChange = {
                currentButtonOpacity.floatValue = it
                hasUnsavedChanges.value = true
            },
        )
    }
    SettingsSliderBlock(
        title = "Outline", subtitle = "Thickness", value = currentButtonStrokeScale.floatValue, valueRange = 0.5f..4f,
        displayValue = "%.1f×".format(currentButtonStrokeScale.floatValue),
        onValueChange = {
            currentButtonStrokeScale.floatValue = it
            hasUnsavedChanges.value = true
        },
    )
    SettingsMenuLink(title = { Text("Size") }, subtitle = { Text("%.2f×".format(currentScale.floatValue)) }, onClick = { showSizeAdjuster.value = !showSizeAdjuster.value })
    if (showSizeAdjuster.value) {
        SettingsSliderBlock(
            title = "Size", subtitle = "Against the default", value = currentScale.floatValue, valueRange = 0.25f..4f,
            displayValue = "%.2f×".format(currentScale.floatValue),
            onValueChange = {
                currentScale.floatValue = it
                hasUnsavedChanges.value = true
            },
        )
    }
    when (types[currentTypeIndex.intValue]) {
        ControlElement.Type.BUTTON -> {
            SettingsSwitch(title = { Text("Toggle switch") }, subtitle = { Text("One touch holds it, the next lets go") }, state = currentToggleSwitch.value, onCheckedChange = {
                currentToggleSwitch.value = it
                hasUnsavedChanges.value = true
            })
            SettingsSwitch(title = { Text("Look through") }, subtitle = { Text("Moving the finger that holds it moves the mouse") }, state = currentLookThrough.value, onCheckedChange = {
                currentLookThrough.value = it
                hasUnsavedChanges.value = true
            })
        }
        ControlElement.Type.SHOOTER_MODE -> SettingsSwitch(
            title = { Text(stringResource(R.string.button_drag_look)) }, subtitle = { Text(stringResource(R.string.button_drag_look_subtitle)) },
            state = currentLegacyShooterLookThrough.value,
            onCheckedChange = {
                currentLegacyShooterLookThrough.value = it
                hasUnsavedChanges.value = true
            },
        )
        else -> Unit
    }
}

@Composable
private fun ColorField(label: String, text: MutableState<String>, color: MutableIntState, hasUnsavedChanges: MutableState<Boolean>) {
    OutlinedTextField(
        value = text.value,
        onValueChange = {
            text.value = it
            parseColor(it)?.let { parsed ->
                color.intValue = parsed
                hasUnsavedChanges.value = true
            }
        },
        label = { Text(label) },
        isError = parseColor(text.value) == null,
        singleLine = true,
        modifier = Modifier.padding(horizontal = 16.dp),
    )
}

/** Info: where the control sits. */
@Composable
internal fun ElementEditorDialogSection6(element: ControlElement) {
    Text(
        "${TYPE_LABELS[element.type.ordinal]} at ${(element.x * 100).roundToInt()}% across, ${(element.y * 100).roundToInt()}% down",
        Modifier.padding(16.dp),
    )
}
