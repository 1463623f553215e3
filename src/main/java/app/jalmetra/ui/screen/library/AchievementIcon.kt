package app.jalmetra.ui.screen.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import app.jalmetra.ui.data.Achievement
import app.jalmetra.ui.theme.PluviaTheme
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.coil.CoilImage

/** Drains an image's colour: how a locked achievement's art shows. */
internal val grayMatrix = ColorMatrix().apply { setToSaturation(0f) }

/** A hidden achievement the player hasn't unlocked shows neither its art nor its name. */
internal fun isHiddenLocked(achievement: Achievement): Boolean = achievement.hidden && !achievement.unlocked

/** The unlocked art once it is unlocked, else the locked art (or the unlocked art, greyed, when there is none). */
internal fun previewIconUrl(achievement: Achievement): String? =
    (if (achievement.unlocked) achievement.icon else achievement.iconGray.ifEmpty { achievement.icon }).ifEmpty { null }

/** One achievement's cell: its art, grey while locked, or a padlock for a hidden one not yet unlocked. */
@Composable
internal fun AchievementIcon(achievement: Achievement, size: Dp, cornerRadius: Dp, locked: Boolean) {
    Box(
        Modifier.size(size).clip(PluviaTheme.shape(cornerRadius)).background(MaterialTheme.colorScheme.surfaceContainer),
        contentAlignment = Alignment.Center,
    ) {
        if (locked) {
            Icon(Icons.Default.Lock, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            CoilImage(
                imageModel = { previewIconUrl(achievement) ?: "" },
                modifier = Modifier.fillMaxSize(),
                imageOptions = ImageOptions(
                    contentScale = ContentScale.Crop,
                    contentDescription = achievement.getLabel(),
                    colorFilter = if (achievement.unlocked) null else ColorFilter.colorMatrix(grayMatrix),
                ),
            )
        }
    }
}
