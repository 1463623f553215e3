/*
 * Renders a read-only preview of a controls layout described by JSON. ControlLayoutPreview sizes a
 * rounded card to the aspect ratio parsed from the screen size string and paints a gradient with
 * faint guide lines. It then overlays an InputControlsView built by
 * createControlLayoutPreviewView. That view is rebuilt only when the JSON text changes.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.winlator.inputcontrols.ControlsProfile
import com.winlator.widget.InputControlsView
import org.json.JSONObject

/**
 * The parsed ratio is clamped to 0.6..2.5: "800x600" gives 1.333, while "100x1000" gives 0.1,
 * which becomes 0.6.
 */
@Composable
fun ControlLayoutPreview(
    json: JSONObject,
    screenSize: String,
    modifier: Modifier = Modifier,
    maxHeight: Dp = 320.dp,
) {
    // Aspect ratio from a "WIDTHxHEIGHT" string, falling back to 16:9
    val ratio = screenSize.lowercase()
        .split("x")
        .mapNotNull { it.trim().toFloatOrNull() }
        .takeIf { it.size == 2 && it.all(Float::isFinite) && it[0] > 0f && it[1] > 0f }
        ?.let { (width, height) -> (width / height).coerceIn(0.6f, 2.5f) }
        ?: (16f / 9f)
    // The serialized text keys the AndroidView below, because its factory runs only once per key;
    // without the key, edits to json would not reach an existing view.
    val jsonKey = json.toString()
    val borderColor = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.75f)
    // The height is capped at the smaller of 320dp and maxHeight, then turned into a width cap: at
    // ratio 1.778 and maxHeight 200dp, the width cap is about 356dp, so the card is at most 200dp
    // tall.
    val maxPreviewWidth = 320.dp.coerceAtMost(maxHeight) * ratio

    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        // The caller's modifier goes to the Surface, while the outer Box only fills the width and
        // centers the card.
        Surface(
            modifier = modifier
                .widthIn(max = maxPreviewWidth)
                .fillMaxWidth()
                .aspectRatio(ratio),
            shape = RoundedCornerShape(14.dp),
            color = Color(0xFF11161D),
            shadowElevation = 2.dp,
            border = BorderStroke(1.dp, borderColor),
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                // The Canvas comes first in the Box, so it draws behind the controls view.
                Canvas(modifier = Modifier.fillMaxSize()) {
                    drawRect(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                Color(0xFF18202A),
                                Color(0xFF0E1319),
                            ),
                        ),
                    )

                    val minorLine = Color.White.copy(alpha = 0.035f)
                    val centerLine = Color.White.copy(alpha = 0.075f)

                    // Quarter guides sit at 25% and 75% on both axes; on a 400px-wide canvas the
                    // vertical ones fall at x=100 and x=300.
                    listOf(0.25f, 0.75f).forEach { fraction ->
                        drawLine(
                            color = minorLine,
                            start = Offset(size.width * fraction, 0f),
                            end = Offset(size.width * fraction, size.height),
                        )
                        drawLine(
                            color = minorLine,
                            start = Offset(0f, size.height * fraction),
                            end = Offset(size.width, size.height * fraction),
                        )
                    }

                    // The center cross uses the brighter alpha so the midlines stand out from the
                    // quarter guides.
                    drawLine(
                        color = centerLine,
                        start = Offset(size.width * 0.5f, 0f),
                        end = Offset(size.width * 0.5f, size.height),
                    )
                    drawLine(
                        color = centerLine,
                        start = Offset(0f, size.height * 0.5f),
                        end = Offset(size.width, size.height * 0.5f),
                    )
                }

                key(jsonKey) {
                    AndroidView(
                        factory = { context -> createControlLayoutPreviewView(context, json) },
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        }
    }
}

/**
 * The view is disabled, not clickable and not focusable so the preview ignores input. Its
 * transparent background lets the Canvas grid show through.
 */
fun createControlLayoutPreviewView(context: Context, json: JSONObject): InputControlsView {
    return InputControlsView(context).apply view@{
        isEnabled = false
        isClickable = false
        isFocusable = false
        setBackgroundColor(android.graphics.Color.TRANSPARENT)
        setOverlayOpacity(0.40f)
        // The profile is unlisted and uses a fixed negative id. Its elements load from a parsed
        // copy of json, so adding "autoFitLayout" leaves the caller's object unchanged. The
        // this@view label passes the view, since this refers to the profile here.
        val profile = ControlsProfile(context, PREVIEW_PROFILE_ID).apply {
            setName(json.optString("name"))
            setListed(false)
            loadElementsFromJson(this@view, JSONObject(json.toString()).put("autoFitLayout", true))
        }
        // The profile is attached only after its elements have loaded.
        setProfile(profile)
    }
}

private const val PREVIEW_PROFILE_ID = -1
