/*
 * Passes a title's text, style and color through to Material 3 Text, renaming maxLines to lines
 * and textAlign to align, and showing a single clipped line by default.
 */
package app.jalmetra.ui.theme

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

/**
 * Themed title text in the given [style] and [color].
 */
@Composable
fun ThemeTitle(
    text: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
    lines: Int = 1,
    overflow: TextOverflow = TextOverflow.Clip,
    align: TextAlign? = null,
) {
    // A null align is passed as is, so the alignment comes from the style.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        style = style,
        maxLines = lines,
        overflow = overflow,
        textAlign = align,
    )
}
