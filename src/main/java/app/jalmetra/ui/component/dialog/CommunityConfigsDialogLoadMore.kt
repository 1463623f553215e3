/*
 * Wraps a load-more request as a no-argument function object: LoadMoreAction keeps the dialog's
 * shared Compose state holders, coroutine scope, service and context, and each invoke hands them
 * all to communityConfigsDialogLoadMore. It keeps the holders, not their current values. So the
 * call sees whatever the state contains when it runs, and any writes it makes land in the same
 * state the dialog reads.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.jalmetra.api.CommunityConfigDevice
import app.jalmetra.api.CommunityConfigRun
import app.jalmetra.api.CommunityConfigService
import app.jalmetra.api.CommunityConfigSort
import app.jalmetra.api.CommunityGame

import kotlinx.coroutines.CoroutineScope

/**
 * Implements () -> Unit, so an instance can be passed anywhere a plain callback is expected.
 */
internal class LoadMoreAction(
    private val coroutineScope: CoroutineScope,
    private val resolvedGame: MutableState<CommunityGame?>,
    private val loadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val requestGeneration: MutableIntState,
    private val sort: MutableState<CommunityConfigSort>,
    private val hardwareScope: MutableState<CommunityHardwareScope>,
    private val detectedGpu: MutableState<String?>,
    private val detectedDevices: MutableState<List<CommunityConfigDevice>>,
    private val currentPage: MutableIntState,
    private val service: CommunityConfigService,
    private val context: Context,
    private val errorMessage: MutableState<String?>,
    private val runs: MutableState<List<CommunityConfigRun>>,
    private val total: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Forwards every field by name; the body is the same as RetryLoadMoreAction's.
        communityConfigsDialogLoadMore(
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
    }
}
