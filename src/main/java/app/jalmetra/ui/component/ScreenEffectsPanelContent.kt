/*
 * Draws a full-size screen-effects panel: a header with a title and close button, then a scrolling
 * column of three stepper rows (brightness, contrast, gamma), five shader toggles and a reset row.
 * The caller owns every value and passes it in as a MutableFloatState or MutableState; the panel
 * reads and writes those holders directly, so each tap changes the caller's state and Compose
 * redraws the affected row. Closing goes through onDismiss, either from the close button or from a
 * Back key-up while focus is inside the content column.
 */
package app.jalmetra.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.themePanelLayers

/**
 * Keeps no state of its own, so the caller must keep the holders alive across recompositions; new
 * holders on each call would undo every change. firstItemFocusRequester is attached only to the
 * brightness row, so requesting it moves focus to the top of the list.
 */
@Composable
internal fun ScreenEffectsPanelContent(
    onDismiss: () -> Unit,
    brightnessDelegate: MutableFloatState,
    firstItemFocusRequester: FocusRequester,
    contrastDelegate: MutableFloatState,
    gammaDelegate: MutableFloatState,
    enableToonDelegate: MutableState<Boolean>,
    enableFXAADelegate: MutableState<Boolean>,
    enableVividDelegate: MutableState<Boolean>,
    enableCRTDelegate: MutableState<Boolean>,
    enableNTSCDelegate: MutableState<Boolean>,
) {
    // Applies fillMaxSize before the themed or plain layer, so both styles fill the panel's whole
    // area.
    val panelLayers =
        Modifier.fillMaxSize().then(
            if (PluviaTheme.isThemed) {
                Modifier.themePanelLayers()
            } else {
                // Without a theme, a horizontal gradient from the surface color to the same color
                // at 96% alpha lets a little of what lies behind show through on the right.
                Modifier.background(
                    brush =
                        Brush.horizontalGradient(
                            colors =
                                listOf(
                                    MaterialTheme.colorScheme.surface,
                                    MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
                                ),
                        ),
                )
            },
        )

    // statusBarsPadding keeps the header below the status bar when the panel is drawn edge to
    // edge.
    Column(
        modifier =
            panelLayers
                .statusBarsPadding(),
    ) {
        // Header
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 8.dp, top = 16.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                text = stringResource(R.string.screen_effects),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            // Calls the same onDismiss as the Back-key handler below, so the caller sees one close
            // path.
            IconButton(onClick = onDismiss, content = {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = stringResource(R.string.close),
                )
            })
        }

        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f),
        )

        // Content
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .focusGroup()
                    // Back closes the panel
                    .onPreviewKeyEvent { keyEvent ->
                        if (keyEvent.type == KeyEventType.KeyUp && keyEvent.key == Key.Back) {
                            // Reacts on KeyUp rather than KeyDown so the release of Back is not
                            // left to reach whatever gains focus once the panel is gone. This is a
                            // preview handler on the content column, so it fires only while focus
                            // is in that column, before the focused row sees the key.
                            onDismiss()
                            // Returning true consumes the event, so Back does not also travel to
                            // outer handlers.
                            true
                        } else {
                            // All other keys pass through so D-pad moves and row activation still
                            // reach the focused row.
                            false
                        }
                    }
                    .padding(vertical = 12.dp),
        ) {
            // Color Adjustments Section
            OptionSectionHeader(title = stringResource(R.string.screen_effects_color_adjustments))

            // Brightness
            var brightness by brightnessDelegate
            // Steps by 5 and clamps to -100..100, the same bounds passed to normalizedProgress.
            // For example, 98 plus 5 gives 103, which is clamped to 100, so repeated increments
            // stop at the edge.
            ScreenEffectAdjustmentRow(
                title = stringResource(R.string.screen_effects_brightness),
                value = formatPercent(brightness),
                progress = normalizedProgress(brightness, -100f, 100f),
                onDecrement = { brightness = (brightness - 5f).coerceIn(-100f, 100f) },
                onIncrement = { brightness = (brightness + 5f).coerceIn(-100f, 100f) },
                focusRequester = firstItemFocusRequester,
            )

            // Contrast
            var contrast by contrastDelegate
            // Uses the same 5-step and -100..100 clamp as brightness but gets no focus requester.
            ScreenEffectAdjustmentRow(
                title = stringResource(R.string.screen_effects_contrast),
                value = formatPercent(contrast),
                progress = normalizedProgress(contrast, -100f, 100f),
                onDecrement = { contrast = (contrast - 5f).coerceIn(-100f, 100f) },
                onIncrement = { contrast = (contrast + 5f).coerceIn(-100f, 100f) },
            )

            // Gamma
            var gamma by gammaDelegate
            // Steps by 0.1 within 0.5..2.5. For example, 2.45 plus 0.1 gives 2.55, which is
            // clamped to 2.5. The label uses the default locale's two-decimal format, so 1.0 reads
            // as 1.00x.
            ScreenEffectAdjustmentRow(
                title = stringResource(R.string.screen_effects_gamma),
                value = "%.2fx".format(gamma),
                progress = normalizedProgress(gamma, 0.5f, 2.5f),
                onDecrement = { gamma = (gamma - 0.1f).coerceIn(0.5f, 2.5f) },
                onIncrement = { gamma = (gamma + 0.1f).coerceIn(0.5f, 2.5f) },
            )

            // Separates the adjustment rows from the toggle section.
            Spacer(modifier = Modifier.height(20.dp))

            // Shader Toggles Section
            OptionSectionHeader(title = stringResource(R.string.screen_effects_shader_toggles))

            // Reads the description into a local before the row is built. Each of the following
            // toggle rows does the same.
            val toonDesc = stringResource(R.string.screen_effects_toon_description)
            // Flips the holder's value in place. The row's checked state follows on the next
            // recomposition, since it reads the same holder.
            ScreenEffectToggleRow(
                title = stringResource(R.string.screen_effects_toon),
                description = toonDesc,
                checked = enableToonDelegate.value,
                onClick = { enableToonDelegate.value = !enableToonDelegate.value },
            )
            val fxaaDesc = stringResource(R.string.screen_effects_fxaa_description)
            ScreenEffectToggleRow(
                title = stringResource(R.string.screen_effects_fxaa),
                description = fxaaDesc,
                checked = enableFXAADelegate.value,
                onClick = { enableFXAADelegate.value = !enableFXAADelegate.value },
            )
            val vividDesc = stringResource(R.string.screen_effects_vivid_description)
            ScreenEffectToggleRow(
                title = stringResource(R.string.screen_effects_vivid),
                description = vividDesc,
                checked = enableVividDelegate.value,
                onClick = { enableVividDelegate.value = !enableVividDelegate.value },
            )
            val crtDesc = stringResource(R.string.screen_effects_crt_description)
            ScreenEffectToggleRow(
                title = stringResource(R.string.screen_effects_crt),
                description = crtDesc,
                checked = enableCRTDelegate.value,
                onClick = { enableCRTDelegate.value = !enableCRTDelegate.value },
            )
            val ntscDesc = stringResource(R.string.screen_effects_ntsc_description)
            ScreenEffectToggleRow(
                title = stringResource(R.string.screen_effects_ntsc),
                description = ntscDesc,
                checked = enableNTSCDelegate.value,
                onClick = { enableNTSCDelegate.value = !enableNTSCDelegate.value },
            )

            // Separates the toggles from the reset row.
            Spacer(modifier = Modifier.height(20.dp))

            // Reset button
            var enableToon by enableToonDelegate
            // These delegated vars write to the same holders that the toggle rows change through
            // .value. The reset lambda can therefore clear them with plain assignments.
            var enableFXAA by enableFXAADelegate
            var enableVivid by enableVividDelegate
            var enableCRT by enableCRTDelegate
            var enableNTSC by enableNTSCDelegate
            // Reset writes brightness 0, contrast 0, gamma 1.0 and turns every toggle off. All of
            // these lie inside the ranges the steppers clamp to. Each assignment goes straight to
            // the caller's state.
            AccentActionRow(
                title = stringResource(R.string.screen_effects_reset),
                icon = Icons.Default.RestartAlt,
                tint = PluviaTheme.colors.accentPurple,
                onClick = {
                    brightness = 0f
                    contrast = 0f
                    gamma = 1.0f
                    enableToon = false
                    enableFXAA = false
                    enableVivid = false
                    enableCRT = false
                    enableNTSC = false
                },
            )

            // Bottom space lets the reset row scroll clear of the panel's lower edge.
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}
