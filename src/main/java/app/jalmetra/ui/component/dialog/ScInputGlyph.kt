package app.jalmetra.ui.component.dialog

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.jalmetra.PrefManager
import app.jalmetra.steamcontroller.ScMenuNav
import app.jalmetra.ui.icons.InputIcons

/**
 * Xbox glyph drawable for an ScMenuNav / game-button bit, honouring the
 * "Swap face buttons" preference passed in. Returns null for bits with no bundled glyph.
 */
@DrawableRes
private fun xboxGlyphRes(buttonBit: Int, swapFaceButtons: Boolean): Int? {
    // Only exact single-bit values match, so a combined mask such as 3 (1 | 2) gets no glyph. The
    // swap exchanges A with B and X with Y; all other bits ignore it.
    return when (buttonBit) {
        1 -> if (swapFaceButtons) InputIcons.Xbox.buttonColorB else InputIcons.Xbox.buttonColorA
        2 -> if (swapFaceButtons) InputIcons.Xbox.buttonColorA else InputIcons.Xbox.buttonColorB
        4 -> if (swapFaceButtons) InputIcons.Xbox.buttonColorY else InputIcons.Xbox.buttonColorX
        8 -> if (swapFaceButtons) InputIcons.Xbox.buttonColorX else InputIcons.Xbox.buttonColorY
        64 -> InputIcons.Xbox.menu
        512 -> InputIcons.Xbox.rb
        16384 -> InputIcons.Xbox.view
        65536 -> InputIcons.Xbox.guide
        524288 -> InputIcons.Xbox.lb
        else -> null
    }
}

/** Small inline Xbox glyph for a button bit (B/A/Y/X, guide, etc.). Renders nothing for unmapped bits. */
@Composable
fun ScButtonGlyph(buttonBit: Int, modifier: Modifier = Modifier, size: Dp = 24.dp) {
    // An unmapped bit returns before composing anything, so callers get no placeholder and no
    // reserved space.
    val res = xboxGlyphRes(buttonBit, PrefManager.swapFaceButtons) ?: return
    Image(
        painter = painterResource(id = res),
        contentDescription = null,
        modifier = modifier.size(size),
    )
}

/** D-pad glyph for "Move focus". */
@Composable
fun ScDpadGlyph(modifier: Modifier = Modifier, size: Dp = 24.dp) {
    Image(
        painter = painterResource(id = InputIcons.Xbox.dpad),
        contentDescription = null,
        modifier = modifier.size(size),
    )
}

/**
 * One compact "[glyph B] Back" hint used in the nav legend. Pure glyph + label, no button chrome.
 */
@Composable
fun ScLegendHint(buttonBit: Int, text: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        ScButtonGlyph(buttonBit, size = 18.dp)
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}

/** Like [ScLegendHint] but renders one or more icon drawables inline before the label (d-pad, bumper pair, etc.). */
@Composable
fun ScIconLegendHint(
    icons: List<Int>,
    text: String,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // An empty list renders the label alone.
        icons.forEach { res ->
            Image(
                painter = painterResource(id = res),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
        }
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Nav legend rendered as a wrapping row. Move, Select and Back are always shown; Switch, Help
 * and Close only appear when the caller enables them.
 */
@Composable
fun ScNavLegend(
    bumpers: Boolean,
    help: Boolean,
    close: Boolean,
    modifier: Modifier = Modifier,
) {
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        ScIconLegendHint(listOf(InputIcons.Xbox.dpad), "Move")
        // Select and Back pass bits, not drawables, so with the swap preference on they show B and
        // A instead of A and B.
        ScLegendHint(1, "Select")
        ScLegendHint(2, "Back")
        // The bumper pair is passed as drawables because "Switch" needs two glyphs, while a bit
        // gives only one.
        if (bumpers) ScIconLegendHint(listOf(InputIcons.Xbox.lb, InputIcons.Xbox.rb), "Switch")
        // Bit 8 shows Y, or X when face buttons are swapped.
        if (help) ScLegendHint(8, "Help")
        if (close) ScLegendHint(64, "Close")
    }
}

/** One row of the help overlay's nav reference: [glyph] description. */
@Composable
fun ScNavHelpRow(control: ScMenuNav.Control) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // If the control's bit has no glyph, the description starts at the row's edge without the
        // 26dp icon slot, so it won't line up with other rows.
        ScButtonGlyph(control.buttonBit, size = 26.dp)
        Text(control.desc, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Directions use the d-pad drawable directly because no button bit maps to a d-pad glyph.
 */
@Composable
fun ScNavHelpDirectionsRow() {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        ScDpadGlyph(size = 26.dp)
        Text("D-pad / Left stick — Move focus (hold to repeat)", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
    }
}
