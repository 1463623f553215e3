/*
 * Renders the pagination error row inside a lazy list item. CommunityConfigsItemContent holds the
 * same state holders, scope, service and context that the load-more path uses. Its Content shows
 * the current error text with a retry callback. That callback is a RetryLoadMoreAction built from
 * those holders, so retrying reruns communityConfigsDialogLoadMore against the same shared state.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import app.jalmetra.api.CommunityConfigDevice
import app.jalmetra.api.CommunityConfigRun
import app.jalmetra.api.CommunityConfigService
import app.jalmetra.api.CommunityConfigSort
import app.jalmetra.api.CommunityGame

import kotlinx.coroutines.CoroutineScope

/**
 * Only Content uses these fifteen fields: it reads errorMessage directly and passes all of them on
 * to the retry action.
 */
internal class CommunityConfigsItemContent(
    private val resolvedGame: MutableState<CommunityGame?>,
    private val loadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val requestGeneration: MutableIntState,
    private val sort: MutableState<CommunityConfigSort>,
    private val hardwareScope: MutableState<CommunityHardwareScope>,
    private val detectedGpu: MutableState<String?>,
    private val detectedDevices: MutableState<List<CommunityConfigDevice>>,
    private val currentPage: MutableIntState,
    private val coroutineScope: CoroutineScope,
    private val errorMessage: MutableState<String?>,
    private val service: CommunityConfigService,
    private val runs: MutableState<List<CommunityConfigRun>>,
    private val total: MutableIntState,
    private val context: Context,
) {
    /** Error row with retry for pagination failures. */
    @Composable
    fun LazyItemScope.Content() {
        // Reading errorMessage.value here subscribes this composable, so a new error text
        // recomposes the row; a null value falls back to an empty message.
        CommunityConfigError(
            message = errorMessage.value ?: "",
            onRetry = remember(
                resolvedGame,
                loadingMore,
                hasMore,
                requestGeneration,
                sort,
                hardwareScope,
                detectedGpu,
                detectedDevices,
                currentPage,
                coroutineScope,
                errorMessage,
                service,
                runs,
                total,
                context,
            ) {
                // The remember keys are the holder objects, not their values, so the action is
                // built once and reused across recompositions while the holders stay the same.
                // Changed values still reach the load call, because holders rather than snapshots
                // are passed on.
                RetryLoadMoreAction(
                    coroutineScope = coroutineScope,
                    resolvedGame = resolvedGame,
                    loadingMore = loadingMore,
                    hasMore = hasMore,
                    requestGeneration = requestGeneration,
                    sort = sort,
                    hardwareScope = hardwareScope,
                    detectedGpu = detectedGpu,
                    detectedDevices = detectedDevices,
                    currentPage = currentPage,
                    service = service,
                    context = context,
                    errorMessage = errorMessage,
                    runs = runs,
                    total = total,
                )
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
