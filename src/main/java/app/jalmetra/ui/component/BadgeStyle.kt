package app.jalmetra.ui.component

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** How a compatibility badge looks: its icon, fill, icon tint and the label it reads out. */
data class BadgeStyle(
    val icon: ImageVector,
    val backgroundColor: Color,
    val iconTint: Color,
    @StringRes val labelResId: Int,
)
