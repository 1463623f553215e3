/*
 * Draws LibraryTabBar with LibraryTab.ALL first, the visible entries and a fixed count map, in a
 * full-width box padded 16dp at top start. No state is held, so each composition draws the same
 * bar.
 */
package app.jalmetra.ui.screen.library.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.jalmetra.ui.enums.LibraryTab

private object LibraryTabBarAllLambda {
    @Composable
    operator fun invoke() = Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Sample per-tab counts
        val tabCounts = mapOf(
            LibraryTab.ALL to 42,
            LibraryTab.STEAM to 30,
            LibraryTab.GOG to 8,
            LibraryTab.EPIC to 4,
            LibraryTab.LOCAL to 3
        )
        // All six trailing {} arguments do nothing when called, so input to the bar changes
        // nothing here.
        LibraryTabBar(
            LibraryTab.ALL,
            LibraryTab.visibleEntries,
            tabCounts,
            {},
            {},
            {},
            {},
            {},
            {}
        )
    }
}
