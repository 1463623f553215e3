/*
 * Renders the scrollable touch-gesture settings panel as a composable that takes padding, and both
 * reads and writes one shared MutableState of TouchGestureConfig. Gestures are grouped into
 * single-, two- and three-finger sections, followed by a general section. Each gesture row shows
 * an enable switch, a subtitle computed from the current config, a tip line and, for some
 * gestures, a detail row that receives the same state. Every edit replaces config.value with a
 * copy that differs in one field, so anything observing the state recomposes with the new
 * settings. The showHtml5Extras flag is passed to three detail rows and decides whether the
 * cursor-mode switch appears.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.jalmetra.R
import app.jalmetra.data.TouchGestureConfig
import app.jalmetra.ui.component.settings.SettingsListDropdown
import app.jalmetra.ui.component.settings.SettingsSwitch
import app.jalmetra.ui.theme.settingsTileColorsAlt

internal class TouchGestureSettingsContent(
    private val showHtml5Extras: Boolean,
    private val config: MutableState<app.jalmetra.data.TouchGestureConfig>,
) : @Composable (PaddingValues) -> Unit {
    /**
     * Every subtitle, switch state and dropdown index below reads config.value during composition.
     * Replacing config.value therefore recomposes this content with the new values.
     */
    @Composable
    override fun invoke(padding: PaddingValues) {
        // Padding comes before fillMaxSize and verticalScroll in the modifier chain, so the insets
        // stay outside the scrolling area and only the content inside them scrolls.
        // rememberScrollState keeps the scroll position across recompositions.
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Section: Single-Finger
            androidx.compose.material3.Text(
                text = stringResource(R.string.gesture_section_single_finger),
                style = androidx.compose.material3.MaterialTheme.typography.labelLarge,
                color = androidx.compose.material3.MaterialTheme.colorScheme.primary,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                modifier = Modifier.padding(start = 14.dp, top = 10.dp, bottom = 2.dp),
            )

            // Short Tap
            GestureRow(
                title = stringResource(
                    R.string.gesture_tap
                ),
                subtitle = tapHoldActionLabel(config.value.tapAction),
                enabled = config.value.tapEnabled,
                onEnabledChange = { config.value = config.value.copy(tapEnabled = it) },
            ) {
                // The tip text is passed as a lambda rather than as a finished string, so
                // stringResource is resolved at the point where QuickTipRow calls the lambda.
                QuickTipRow {
                    stringResource(R.string.quick_tip_two_finger_left_click)
                }
            }

            // Hold Mouse Button While Touching
            GestureRow(
                title = stringResource(
                    R.string.gesture_hold_mouse_button_while_touching
                ),
                subtitle = tapHoldActionLabel(config.value.holdMouseButtonWhileTouchingAction),
                enabled = config.value.holdMouseButtonWhileTouchingEnabled,
                onEnabledChange = { config.value = config.value.copy(holdMouseButtonWhileTouchingEnabled = it) },
            ) {
                // Each GestureRow's enable switch writes only its own *Enabled field. The action
                // shown in its subtitle is read from a separate field, and switching off does not
                // clear that field.
                QuickTipRow {
                    stringResource(R.string.quick_tip_overrides_button_fallback)
                }
                // The detail row gets the same MutableState, so a change made inside it goes
                // straight into config and updates this row's subtitle on the next recomposition.
                // This with(...) { invoke() } form and the Row(config)(this) form used further
                // down both build a detail row and call it in place.
                with(HoldMouseButtonRow(config)) { invoke() }
            }

            // Unlike the other gesture rows, this subtitle is a fixed string resource rather than
            // a label derived from an action stored in config.
            GestureRow(
                title = stringResource(R.string.gesture_double_tap),
                subtitle = stringResource(R.string.gesture_double_tap_subtitle),
                enabled = config.value.doubleTapEnabled,
                onEnabledChange = { config.value = config.value.copy(doubleTapEnabled = it) },
            ) {
                QuickTipRow { stringResource(R.string.quick_tip_press_twice_drain_on_second_press) }
                // DoubleTapDelayRow receives only config; like the other detail rows, it shares
                // the state object with this screen instead of returning a value.
                with(DoubleTapDelayRow(config)) { invoke() }
            }

            // Hold / Long Press
            GestureRow(
                title = stringResource(
                    R.string.gesture_long_press
                ),
                subtitle = holdGestureSubtitle(
                    config.value.longPressAction,
                    config.value.longPressMouseBehavior,
                ),
                enabled = config.value.longPressEnabled,
                onEnabledChange = { config.value = config.value.copy(longPressEnabled = it) },
            ) {
                // The subtitle here combines two fields, the action and the mouse behavior,
                // through holdGestureSubtitle. The same pairing is used for the two- and
                // three-finger hold rows.
                QuickTipRow(
                ) { stringResource(R.string.quick_tip_two_finger_long_press) }
                // LongPressRow also receives showHtml5Extras, as do TwoFingerTapRow and
                // TwoFingerHoldRow below. HoldMouseButtonRow, DoubleTapDelayRow, DragActionRow and
                // ThreeFingerDragRow get only config.
                with(LongPressRow(showHtml5Extras, config)) { invoke() }
            }

            // Drag
            GestureRow(
                title = stringResource(R.string.gesture_drag),
                subtitle = panActionLabel(config.value.dragAction),
                enabled = config.value.dragEnabled,
                onEnabledChange = { config.value = config.value.copy(dragEnabled = it) },
            ) {
                // This drag row shows the same tip resource as the three-finger drag row further
                // down.
                QuickTipRow { stringResource(R.string.quick_tip_three_finger_drag) }
                // Here `this` is the innermost implicit receiver, so the detail row is called with
                // the scope that the surrounding content lambda runs in.
                DragActionRow(config)(this)
            }

            // Section: Two-Finger
            androidx.compose.material3.Text(
                text = stringResource(R.string.gesture_section_two_finger),
                style = androidx.compose.material3.MaterialTheme.typography.labelLarge,
                color = androidx.compose.material3.MaterialTheme.colorScheme.primary,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                modifier = Modifier.padding(start = 14.dp, top = 10.dp, bottom = 2.dp),
            )

            // Two-Finger Tap
            GestureRow(
                title = stringResource(R.string.gesture_two_finger_tap),
                subtitle = tapHoldActionLabel(config.value.twoFingerTapAction),
                enabled = config.value.twoFingerTapEnabled,
                onEnabledChange = { config.value = config.value.copy(twoFingerTapEnabled = it) },
            ) {
                QuickTipRow { stringResource(R.string.quick_tip_two_finger_right_click) }
                // TwoFingerTapRow is built with the flag and config, then called immediately with
                // the current receiver, the same as DragActionRow above.
                TwoFingerTapRow(showHtml5Extras, config)(this)
            }

            // Two-Finger Long Press
            GestureRow(
                title = stringResource(R.string.gesture_two_finger_hold),
                subtitle = holdGestureSubtitle(
                    config.value.twoFingerHoldAction,
                    config.value.twoFingerHoldMouseBehavior,
                ),
                enabled = config.value.twoFingerHoldEnabled,
                onEnabledChange = { config.value = config.value.copy(twoFingerHoldEnabled = it) },
            ) {
                QuickTipRow(
                ) { stringResource(R.string.quick_tip_two_finger_edit) }
                // The two-finger hold detail row works on the same config. Its edits show up in
                // the subtitle above, which is computed from twoFingerHoldAction and
                // twoFingerHoldMouseBehavior.
                TwoFingerHoldRow(showHtml5Extras, config)(this)
            }

            // Two-Finger Move
            GestureRow(
                title = stringResource(R.string.gesture_two_finger_drag),
                subtitle = panActionLabel(config.value.twoFingerDragAction),
                enabled = config.value.twoFingerDragEnabled,
                onEnabledChange = { config.value = config.value.copy(twoFingerDragEnabled = it) },
            ) {
                // Two-finger drag has only a tip and no detail row, as do pinch and the
                // three-finger tap and hold rows. Their subtitles display the stored action, but
                // this screen offers no control that changes it.
                QuickTipRow {
                    stringResource(R.string.quick_tip_vertical_drag_does_not_affect_scroll)
                }
            }

            // Pinch
            GestureRow(
                title = stringResource(R.string.gesture_pinch),
                subtitle = zoomActionLabel(config.value.pinchAction),
                enabled = config.value.pinchEnabled,
                onEnabledChange = { config.value = config.value.copy(pinchEnabled = it) },
            ) {
                QuickTipRow(
                ) { stringResource(R.string.quick_tip_pinch) }
            }

            // Section: Three-Finger
            androidx.compose.material3.Text(
                text = stringResource(R.string.gesture_section_three_finger),
                style = androidx.compose.material3.MaterialTheme.typography.labelLarge,
                color = androidx.compose.material3.MaterialTheme.colorScheme.primary,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                modifier = Modifier.padding(start = 14.dp, top = 10.dp, bottom = 2.dp),
            )

            // Three-Finger Tap
            GestureRow(
                title = stringResource(R.string.gesture_three_finger_tap),
                subtitle = tapHoldActionLabel(config.value.threeFingerTapAction),
                enabled = config.value.threeFingerTapEnabled,
                onEnabledChange = { config.value = config.value.copy(threeFingerTapEnabled = it) },
            ) {
                // The three-finger tap subtitle reuses tapHoldActionLabel, the same label helper
                // as single-finger and two-finger tap.
                QuickTipRow { stringResource(R.string.quick_tip_three_finger_paste_shortcut) }
            }

            // Three-Finger Long Press
            GestureRow(
                title = stringResource(R.string.gesture_three_finger_hold),
                subtitle = holdGestureSubtitle(
                    config.value.threeFingerHoldAction,
                    config.value.threeFingerHoldMouseBehavior,
                ),
                enabled = config.value.threeFingerHoldEnabled,
                onEnabledChange = { config.value = config.value.copy(threeFingerHoldEnabled = it) },
            ) {
                QuickTipRow { stringResource(R.string.quick_tip_three_finger_alt_tab) }
            }

            // Three-Finger Drag
            GestureRow(
                title = stringResource(R.string.gesture_three_finger_drag),
                subtitle = panActionLabel(config.value.threeFingerDragAction),
                enabled = config.value.threeFingerDragEnabled,
                onEnabledChange = { config.value = config.value.copy(threeFingerDragEnabled = it) },
            ) {
                QuickTipRow { stringResource(R.string.quick_tip_three_finger_drag) }
                // ThreeFingerDragRow is the only detail row in the three-finger section. Its
                // subtitle comes from panActionLabel, like the single-finger and two-finger drag
                // rows.
                with(ThreeFingerDragRow(config)) { invoke() }
            }

            // Section: Other
            androidx.compose.material3.Text(
                text = stringResource(R.string.gesture_section_other),
                style = androidx.compose.material3.MaterialTheme.typography.labelLarge,
                color = androidx.compose.material3.MaterialTheme.colorScheme.primary,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                modifier = Modifier.padding(start = 14.dp, top = 10.dp, bottom = 2.dp),
            )

            // gestureThreshold is handed to DelayTextField together with the bounds 0..200. The
            // setter copies each new number into config, leaving all other fields untouched.
            DelayTextField(
                label = stringResource(R.string.gesture_threshold),
                value = config.value.gestureThreshold,
                range = 0..200,
                onValueChange = { config.value = config.value.copy(gestureThreshold = it) },
            )

            // Mouse drag movement mode
            val mouseMovementOptions = TouchGestureConfig.MOUSE_DRAG_MOVEMENT_MODES.map { mode ->
                mouseDragMovementModeLabel(mode)
            }
            // The items and the selected index both come from MOUSE_DRAG_MOVEMENT_MODES in the
            // same order, so a chosen index maps back to the matching mode. If the stored mode is
            // not in the list, indexOf returns -1 and coerceAtLeast(0) shows the first entry. For
            // example, with three modes and an unknown stored value, index 0 is shown, while
            // config keeps the unknown value until the user picks an item.
            SettingsListDropdown(
                value = TouchGestureConfig.MOUSE_DRAG_MOVEMENT_MODES
                    .indexOf(config.value.mouseDragMovementMode)
                    .coerceAtLeast(0),
                items = mouseMovementOptions,
                title = {
                    Text(
                        text = stringResource(R.string.gesture_mouse_drag_movement_mode_title),
                        fontWeight = FontWeight.Normal,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                },
                subtitle = {
                    Text(
                        text = stringResource(R.string.gesture_mouse_drag_movement_mode_desc),
                        fontWeight = FontWeight.Normal,
                        style = MaterialTheme.typography.bodySmall,
                        color = Color.Gray,
                    )
                },
                onItemSelected = { index ->
                    config.value = config.value.copy(
                        mouseDragMovementMode = TouchGestureConfig.MOUSE_DRAG_MOVEMENT_MODES[index],
                    )
                },
                colors = settingsTileColorsAlt(),
            )

            // This and the next two switches each bind one boolean field. Toggling one writes that
            // field through copy and leaves every other setting as it was.
            SettingsSwitch(
                colors = settingsTileColorsAlt(),
                title = { Text(text = stringResource(R.string.gesture_show_click_highlight_title)) },
                subtitle = { Text(text = stringResource(R.string.gesture_show_click_highlight_desc)) },
                state = config.value.showClickHighlight,
                onCheckedChange = { checked ->
                    config.value = config.value.copy(showClickHighlight = checked)
                },
            )

            // The debug overlay switch follows the same pattern: its checked state is read from
            // showGestureDebugOverlay and written back on change.
            SettingsSwitch(
                colors = settingsTileColorsAlt(),
                title = { Text(text = stringResource(R.string.gesture_show_debug_overlay_title)) },
                subtitle = { Text(text = stringResource(R.string.gesture_show_debug_overlay_desc)) },
                state = config.value.showGestureDebugOverlay,
                onCheckedChange = { checked ->
                    config.value = config.value.copy(showGestureDebugOverlay = checked)
                },
            )

            // Reads and writes showCursorInTouchscreenMode independently of cursorMode; the
            // relative-cursor switch below is a separate setting.
            SettingsSwitch(
                colors = settingsTileColorsAlt(),
                title = { Text(text = stringResource(R.string.gesture_show_cursor_in_touchscreen_title)) },
                subtitle = { Text(text = stringResource(R.string.gesture_show_cursor_in_touchscreen_desc)) },
                state = config.value.showCursorInTouchscreenMode,
                onCheckedChange = { checked ->
                    config.value = config.value.copy(showCursorInTouchscreenMode = checked)
                },
            )

            // Absolute vs Relative cursor mode
            if (showHtml5Extras) {
                // cursorMode is stored as a string, and the switch shows on only when it equals
                // "relative" exactly, so "absolute" or any other value shows off. Turning it on
                // writes "relative" and turning it off writes "absolute", so after any toggle the
                // value is one of those two. When showHtml5Extras is false the switch is not
                // composed, and cursorMode stays as stored.
                SettingsSwitch(
                    colors = settingsTileColorsAlt(),
                    title = { Text(text = stringResource(R.string.gesture_relative_cursor_title)) },
                    subtitle = { Text(text = stringResource(R.string.gesture_relative_cursor_desc)) },
                    state = config.value.cursorMode == "relative",
                    onCheckedChange = { isRelative ->
                        config.value = config.value.copy(
                            cursorMode = if (isRelative) "relative" else "absolute",
                        )
                    },
                )
            }

            // Bottom spacer
            Spacer(Modifier.height(16.dp))
        }
    }
}
