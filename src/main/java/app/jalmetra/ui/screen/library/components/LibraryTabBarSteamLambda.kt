/*
 * Draws LibraryTabBar with LibraryTab.STEAM as its first argument, next to the visible entries and
 * a fixed count map, in a 16dp-padded full-width box aligned top start. That argument is a
 * literal, not state, so it never changes.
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

private object LibraryTabBarSteamLambda {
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
        // The six {} arguments are empty, so any call from the bar returns at once with no effect.
        LibraryTabBar(
            LibraryTab.STEAM,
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
