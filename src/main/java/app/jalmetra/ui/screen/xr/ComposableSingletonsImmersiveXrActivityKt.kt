/*
 * Builds the onboarding hint card for the immersive XR screen: three icon-and-text rows in a
 * column, wrapped in a translucent rounded surface. The card lambda passes the hint lambda as its
 * Surface content. Its AnimatedVisibilityScope receiver means it can only be invoked inside such a
 * scope.
 */
package app.jalmetra.ui.screen.xr

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R

/**
 * Object properties initialise top to bottom, so the hint lambda must stay declared before the
 * card lambda that reads it. Holding both as vals creates each lambda once and reuses that
 * instance on every recomposition.
 */
object `ComposableSingletons$ImmersiveXrActivityKt` {
    // Onboarding hints: one icon + text row per hint
    internal val `lambda$875966473`: @Composable () -> Unit = {
        Column(
            Modifier
                .padding(
                    horizontal = 28.dp,
                    vertical = 18.dp
                ),
            Arrangement.spacedBy(10.dp),
            Alignment.Start
        ) {
            // All three rows share the same vertical centering, 14dp icon-to-text gap and 28dp
            // icon size, so the texts start at the same horizontal offset.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // The null content description marks the icon as decorative, so accessibility
                // services announce only the adjacent text.
                Icon(
                    Icons.Filled.VisibilityOff,
                    null,
                    Modifier.size(28.dp),
                    MaterialTheme.colorScheme.onSurface
                )
                // The string is resolved from resources on each composition, so it follows the
                // current locale.
                Text(
                    stringResource(R.string.immersive_onboarding_disable_passthrough),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
            // The column's 10dp spacing also applies around this spacer, so the gap after the
            // first row is 10 + 4 + 10 = 24dp, while the last two rows are only 10dp apart.
            Spacer(
                Modifier.height(4.dp)
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Icon(
                    Icons.Filled.Menu,
                    null,
                    Modifier.size(28.dp),
                    MaterialTheme.colorScheme.onSurface
                )
                Text(
                    stringResource(R.string.immersive_onboarding_quick_menu),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
            // The third row follows the second directly, with no spacer between them.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Icon(
                    Icons.Filled.SportsEsports,
                    null,
                    Modifier.size(28.dp),
                    MaterialTheme.colorScheme.onSurface
                )
                Text(
                    stringResource(R.string.immersive_onboarding_pointer_toggle),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }
    }

    // Translucent rounded card holding the onboarding hints
    internal val `lambda$1086344452`: @Composable AnimatedVisibilityScope.() -> Unit = {
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.65f),
            content = `lambda$875966473`
        )
    }
}
