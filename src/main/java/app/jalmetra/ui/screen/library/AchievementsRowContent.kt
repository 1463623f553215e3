/*
 * Lays out one row of achievement thumbnails sized from the available width, ending in a counter
 * tile when they don't all fit. It works out how many cells fit and how wide each one is. When the
 * list is too long, the last cell becomes a tile that shows the next achievement dimmed under a
 * "+N" count.
 */
package app.jalmetra.ui.screen.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.jalmetra.ui.data.Achievement
import app.jalmetra.ui.theme.PluviaTheme

import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.coil.CoilImage

@Composable
internal fun BoxWithConstraintsScope.AchievementsRowContent(sortedAchievements: List<Achievement>) {
    val total = sortedAchievements.size
    val minCell = 48.dp
    val gap = 8.dp
    val fitPerRow =
        (((maxWidth + gap) / (minCell + gap)).toInt()).coerceAtLeast(1)
    // Capped at the list size, so an empty list gives 0 and nothing is drawn.
    val perRow = minOf(fitPerRow, total)
    val cellSize =
        // If the number of achievements is more than how many fit per row, we will render + on the last item
        // which means that the cell will be shared with one of the available items to make room for the extra thumbnail
        if (total < fitPerRow) {
            // Cells keep the minimum size when there are fewer items than fit. Otherwise they
            // stretch to fill the width, e.g. (300-4*8)/5 = 53.6dp.
            minCell
        } else {
            ((maxWidth - gap * (perRow - 1)) / perRow)
        }
    val maxSlots = perRow
    val needOverflow = total > maxSlots
    // With overflow the last cell becomes the counter. For example, 8 items in 5 cells draw 4
    // icons plus "+4".
    val slots = if (needOverflow) (maxSlots - 1).coerceAtLeast(0) else  maxSlots

    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.Top,
    ) {
        sortedAchievements.take(slots).forEach { ach ->
            AchievementIcon(
                ach,
                cellSize,
                8.dp,
                locked = isHiddenLocked(ach),
            )
        }
        if (needOverflow) {
            // This index is always in range, because overflow means total is greater than slots+1.
            val stripAch = sortedAchievements[slots]
            Box(
                modifier = Modifier
                    .size(cellSize)
                    .clip(PluviaTheme.shape(8.dp))
                    .background(MaterialTheme.colorScheme.surfaceContainer),
                contentAlignment = Alignment.Center,
            ) {
                // A hidden locked achievement leaves the tile as plain background under the count,
                // so its icon is not shown.
                if (!isHiddenLocked(stripAch)) {
                    val nextUrl = previewIconUrl(stripAch)
                    CoilImage(
                        imageModel = { nextUrl ?: "" },
                        modifier = Modifier.fillMaxSize(),
                        imageOptions = ImageOptions(
                            contentScale = ContentScale.Crop,
                            contentDescription = stripAch.getLabel(),
                            colorFilter = ColorFilter.colorMatrix(grayMatrix),
                        ),
                    )
                }
                // Drawn after the image so the translucent black layer dims it and keeps the white
                // count readable.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.55f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Counts every achievement not drawn as an icon, including the one previewed
                    // in this tile.
                    Text(
                        text = "+${total - slots}",
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
    }
}
