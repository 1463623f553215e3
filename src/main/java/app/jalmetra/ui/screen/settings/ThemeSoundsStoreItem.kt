/*
 * Renders the footer row of the sound store list, choosing between a spinner, an error with a
 * retry button, an empty-store hint and a load-more button, all from the shared store state. Both
 * buttons pass the same store and coroutine scope, given when the item is built, to loadStore.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.shape.CircleShape

import app.jalmetra.R
import app.jalmetra.ui.component.ThemedOutlinedButton

import kotlinx.coroutines.CoroutineScope

internal class ThemeSoundsStoreItem(
    private val store: SoundStoreState,
    private val scope: CoroutineScope,
) {
    @Composable
    fun LazyItemScope.Content() {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Branches are checked in order and only the first match renders. Loading therefore
            // hides any error, and an error shows even when items already exist. A loaded store
            // whose end is reached and that has items shows nothing.
            when {
                store.loading -> CircularProgressIndicator(modifier = Modifier.size(28.dp))
                store.error != null -> Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = stringResource(R.string.themes_sounds_store_error, store.error.orEmpty()),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.error,
                    )
                    Spacer(Modifier.size(8.dp))
                    // Keyed only on scope, this lambda is kept across recompositions. It reads
                    // items.isEmpty() inside its body, so it sees the list as it is at click time
                    // and passes true only when nothing has been loaded yet.
                    val retry = remember(scope) {
                        { loadStore(store, scope, store.items.isEmpty()) }
                    }
                    Button(
                        onClick = retry,
                        modifier = Modifier.focusOutline(CircleShape),
                    ) { Text(stringResource(R.string.theme_manager_match_retry)) }
                }
                store.loaded && store.items.isEmpty() -> SoundHint(
                    text = stringResource(R.string.themes_sounds_store_empty),
                )
                // Reached only when the store is not loading, has no error and holds at least one
                // item, since the empty case matched above. Load-more always passes false.
                store.loaded && !store.endReached -> {
                    val loadMore = remember(scope) {
                        { loadStore(store, scope, false) }
                    }
                    ThemedOutlinedButton(
                        onClick = loadMore,
                        modifier = Modifier.focusOutline(CircleShape, false),
                    ) { Text(stringResource(R.string.gifting_friends_load_more)) }
                }
            }
        }
    }
}
