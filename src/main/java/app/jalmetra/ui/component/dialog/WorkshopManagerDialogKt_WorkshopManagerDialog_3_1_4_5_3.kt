package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import app.jalmetra.workshop.WorkshopItem

import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.coil.CoilImage

internal class WorkshopManagerDialogKt_WorkshopManagerDialog_3_1_4_5_3(private val item: WorkshopItem) {
    @Composable
    operator fun invoke() {
        // A whitespace-only URL counts as missing and falls through to the letter placeholder.
        if (item.previewUrl.isNotBlank()) {
            // Both branches share the 48dp size and 4dp corner clip, so rows line up with or
            // without a preview. Crop fills the square without distortion.
            CoilImage(
                imageModel = { item.previewUrl },
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(4.dp)),
                imageOptions = ImageOptions(
                    contentScale = ContentScale.Crop
                )
            )
        } else {
            // No preview image: show the first letter of the title instead
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center
            ) {
                // take(1) on an empty title yields an empty string, so the box stays blank instead
                // of throwing.
                Text(
                    text = item.title.take(1).uppercase(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }
    }
}
