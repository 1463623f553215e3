/*
 * Encodes a string into a ZXing bit matrix once per distinct content and paints it on a Compose
 * Canvas. The canvas is first filled with the theme background, then one square is drawn for each
 * set module.
 */
package app.jalmetra.ui.screen.login

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** [content] (a sign-in or link URL) as a QR code [size] wide, onBackground modules on the background color. */
@Composable
fun QrCodeImage(content: String, size: Dp, modifier: Modifier = Modifier) {
    // Width and height 0 ask ZXing for the code's natural size: one matrix cell per module, plus
    // the 2-module quiet zone set by MARGIN on each side.
    val matrix = remember(content) {
        QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 2))
    }
    val background = MaterialTheme.colorScheme.background
    val module = MaterialTheme.colorScheme.onBackground
    Canvas(modifier.size(size)) {
        // The background fill comes first, so the unset modules and the quiet zone take the theme
        // background instead of staying transparent.
        drawRect(background)
        // The cell size is a float, so the matrix fills the square with no rounding gap. For
        // example, a 200 px canvas over a 29-wide matrix (25 modules plus 2 + 2 margin) gives
        // cells of about 6.9 px. minDimension keeps the cells square when the canvas is not.
        val cell = this.size.minDimension / matrix.width
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                if (matrix[x, y]) drawRect(module, Offset(x * cell, y * cell), Size(cell, cell))
            }
        }
    }
}
