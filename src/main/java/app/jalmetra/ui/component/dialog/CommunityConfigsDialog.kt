/*
 * Lists other users' recorded runs of a library game, page by page, from CommunityConfigService,
 * and lets the user open one run and apply it. The dialog keeps its paging state in remembered
 * states: the page number, the loaded runs, the total, the loading flags and a request generation.
 * communityConfigsDialogLoadMore reads and updates that state from a coroutine. A LaunchedEffect
 * keyed on sort and hardware scope resolves the game once, clears the list, bumps the generation
 * and asks for the first page, while a button asks for each later page. Picking a run replaces the
 * list with a details dialog with two checkboxes; its Apply passes the run, a match type and the
 * options to onApply.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.api.CommunityConfigDevice
import app.jalmetra.api.CommunityConfigRun
import app.jalmetra.api.CommunityConfigService
import app.jalmetra.api.CommunityConfigSort
import app.jalmetra.api.CommunityGame
import app.jalmetra.data.LibraryItem
import app.jalmetra.ui.theme.ThemedAlertDialog
import com.winlator.core.GPUInformation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Which runs are listed: those on this device's GPU (or model), or those on any GPU. */
enum class CommunityHardwareScope { THIS_GPU, COMPATIBLE_GPUS }

/** What of a community run's config is applied besides its container settings. */
data class CommunityConfigApplyOptions(val applyLaunchArguments: Boolean, val applyEnvironmentVariables: Boolean)

/** A failed page load: its [message] and a retry. */
@Composable
fun CommunityConfigError(message: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    Column(modifier.padding(vertical = 8.dp)) {
        Text(message, color = MaterialTheme.colorScheme.error)
        TextButton(onClick = onRetry) { Text(stringResource(R.string.community_config_retry)) }
    }
}

/**
 * Loads the next page of runs into [runs]; an answer to an older request ([requestGeneration]
 * moved on: the sort or scope changed) is dropped. A failure leaves its message in [errorMessage].
 */
internal fun communityConfigsDialogLoadMore(
    coroutineScope: CoroutineScope,
    resolvedGame: MutableState<CommunityGame?>,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    requestGeneration: MutableIntState,
    sort: MutableState<CommunityConfigSort>,
    hardwareScope: MutableState<CommunityHardwareScope>,
    detectedGpu: MutableState<String?>,
    detectedDevices: MutableState<List<CommunityConfigDevice>>,
    currentPage: MutableIntState,
    service: CommunityConfigService,
    context: Context,
    errorMessage: MutableState<String?>,
    runs: MutableState<List<CommunityConfigRun>>,
    total: MutableIntState,
) {
    // Nothing loads until the game has been resolved.
    val game = resolvedGame.value ?: return
    // Refuses a second request while one is in flight, and any request past the last page.
    if (loadingMore.value || !hasMore.value) return
    // The generation is captured before launching, so the answer can be checked against it when it
    // arrives.
    val generation = requestGeneration.intValue
    loadingMore.value = true
    // A new attempt clears the previous error, which also hides the retry row.
    errorMessage.value = null
    coroutineScope.launch {
        // Only THIS_GPU filters by GPU, sending the detected renderer or "" when none was read;
        // any other scope passes null.
        val gpu = if (hardwareScope.value == CommunityHardwareScope.THIS_GPU) detectedGpu.value.orEmpty() else null
        // currentPage counts the pages already merged, so the first request asks for page 1. Any
        // exception thrown by the service is caught into result.
        val result = runCatching { service.runs(game, sort.value, gpu, detectedDevices.value, currentPage.intValue + 1) }
        // A stale answer is dropped without touching loadingMore: the restart that moved the
        // generation has already reset that flag and may have a newer load running.
        if (generation != requestGeneration.intValue) return@launch
        result.onSuccess { page ->
            // A run the order moved onto this page from one already shown is listed once.
            val known = runs.value.map { it.id }.toSet()
            // The list below keys its rows by id, and Compose rejects duplicate keys in a lazy
            // list.
            runs.value += page.runs.filter { it.id !in known }
            // Paging stops when a page comes back empty or the list reaches total. With a total of
            // 45 and 20 runs a page, 20 and 40 loaded leave more to fetch, and 45 does not.
            total.intValue = page.total
            // The page counter moves only on success, so a retry asks for the same page again.
            currentPage.intValue++
            hasMore.value = page.runs.isNotEmpty() && runs.value.size < page.total
        }.onFailure { errorMessage.value = context.getString(R.string.community_config_load_failed, it.message.orEmpty()) }
        // Cleared after success and failure alike, so the Load more button or the retry row can
        // show again.
        loadingMore.value = false
    }
}

/**
 * Other users' runs of the game, newest or highest rated first, on this GPU or any; a picked run is
 * shown with its notes and applied ([onApply]) with or without its launch options and
 * environment variables.
 */
@Composable
fun CommunityConfigsDialog(
    libraryItem: LibraryItem,
    onApply: (CommunityConfigRun, String, CommunityConfigApplyOptions) -> Unit,
    onDismissRequest: () -> Unit,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val service = remember { CommunityConfigService() }
    val resolvedGame = remember { mutableStateOf<CommunityGame?>(null) }
    val loadingMore = remember { mutableStateOf(false) }
    val hasMore = remember { mutableStateOf(true) }
    val requestGeneration = remember { mutableIntStateOf(0) }
    val sort = remember { mutableStateOf(CommunityConfigSort.NEWEST) }
    val hardwareScope = remember { mutableStateOf(CommunityHardwareScope.THIS_GPU) }
    // The renderer may be null; it is then sent as "" and compared as null when the match type is
    // chosen.
    val detectedGpu = remember { mutableStateOf<String?>(GPUInformation.getRenderer(context)) }
    // The device list sent with each request holds this device's model and GPU.
    val detectedDevices = remember { mutableStateOf(listOf(CommunityConfigDevice(Build.MODEL, detectedGpu.value.orEmpty()))) }
    val currentPage = remember { mutableIntStateOf(0) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val runs = remember { mutableStateOf(emptyList<CommunityConfigRun>()) }
    val total = remember { mutableIntStateOf(0) }
    val selectedRun = remember { mutableStateOf<CommunityConfigRun?>(null) }
    // Remembered once, so loadMore keeps the same state objects for the whole life of the dialog.
    val loadMore = remember {
        LoadMoreAction(
            coroutineScope, resolvedGame, loadingMore, hasMore, requestGeneration, sort, hardwareScope, detectedGpu,
            detectedDevices, currentPage, service, context, errorMessage, runs, total,
        )
    }
    // A new sort or scope starts the list over.
    LaunchedEffect(sort.value, hardwareScope.value) {
        // Resolves the game on the first run only. If resolving fails, resolvedGame stays null,
        // the error is shown, and the next change of sort or scope tries again.
        if (resolvedGame.value == null) {
            resolvedGame.value = runCatching { service.resolveGame(libraryItem.name, libraryItem.gameSource.name) }
                .onFailure { errorMessage.value = context.getString(R.string.community_config_load_failed, it.message.orEmpty()) }.getOrNull()
        }
        // Bumping the generation makes any load still in flight be dropped when it returns.
        requestGeneration.intValue++
        runs.value = emptyList()
        currentPage.intValue = 0
        hasMore.value = true
        // Reset so that the load guard does not block the new first page while an older request is
        // still pending.
        loadingMore.value = false
        loadMore()
    }

    val run = selectedRun.value
    if (run != null) {
        // Keyed on the run, so both options start checked again each time a run is opened.
        val launchOptions = remember(run) { mutableStateOf(true) }
        val envVars = remember(run) { mutableStateOf(true) }
        // Apply reports "gpu" when the run's GPU string equals the detected renderer, and "game"
        // otherwise, for example for a run from another GPU listed under the compatible scope.
        ThemedAlertDialog(
            onDismissRequest = { selectedRun.value = null },
            title = { Text(stringResource(R.string.community_config_run_details)) },
            text = {
                Column {
                    Text(stringResource(R.string.community_config_gpu, run.device.gpu.ifEmpty { stringResource(R.string.community_config_gpu_unknown) }))
                    if (run.notes.isNotEmpty()) Text(stringResource(R.string.community_config_notes, run.notes))
                    listOf(launchOptions to R.string.container_config_executable_path, envVars to R.string.environment_variables).forEach { (option, label) ->
                        Row(Modifier.toggleable(option.value) { option.value = it }, verticalAlignment = Alignment.CenterVertically) {
                            // onCheckedChange is null because the toggleable row handles the tap,
                            // so tapping the label flips the option too.
                            Checkbox(checked = option.value, onCheckedChange = null)
                            Text(stringResource(label))
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val matchType = if (run.device.gpu == detectedGpu.value) "gpu" else "game"
                    onApply(run, matchType, CommunityConfigApplyOptions(launchOptions.value, envVars.value))
                }) { Text(stringResource(R.string.community_config_apply)) }
            },
            dismissButton = { TextButton(onClick = { selectedRun.value = null }) { Text(stringResource(R.string.cancel)) } },
        )
        // While a run is open, only the details dialog is composed. The list's state stays
        // remembered, so closing the details shows the same list again.
        return
    }

    ThemedAlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text(stringResource(R.string.community_config_title)) },
        text = {
            Column {
                Row {
                    // Changing the sort restarts the LaunchedEffect above, which reloads the list
                    // from page 1.
                    FilterChip(sort.value == CommunityConfigSort.NEWEST, { sort.value = CommunityConfigSort.NEWEST }, { Text(stringResource(R.string.community_config_newest)) })
                    FilterChip(sort.value == CommunityConfigSort.HIGHEST_RATED, { sort.value = CommunityConfigSort.HIGHEST_RATED }, { Text(stringResource(R.string.community_config_highest_rated)) }, Modifier.padding(start = 8.dp))
                }
                val thisGpu = hardwareScope.value == CommunityHardwareScope.THIS_GPU
                // The button offers the other scope, and switching it reloads the list in the same
                // way.
                TextButton(onClick = { hardwareScope.value = if (thisGpu) CommunityHardwareScope.COMPATIBLE_GPUS else CommunityHardwareScope.THIS_GPU }) {
                    Text(stringResource(if (thisGpu) R.string.community_config_show_compatible_gpus else R.string.community_config_show_this_gpu))
                }
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    items(runs.value, key = { it.id }) { item ->
                        val sameDevice = detectedDevices.value.any { it.model == item.device.model }
                        Column(Modifier.fillMaxWidth().clickable(onClick = remember(item) { SelectRunAction(item, selectedRun) }).padding(vertical = 8.dp)) {
                            Text(item.device.model + if (sameDevice) " · " + stringResource(R.string.community_config_same_device) else "")
                            Text(stringResource(R.string.community_config_rating_value, item.rating), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    // At most one footer row shows: an error with a retry comes first, then an
                    // empty-list message once nothing is loading, then a Load more button while
                    // more pages remain.
                    if (errorMessage.value != null) {
                        item {
                            with(remember {
                                CommunityConfigsItemContent(
                                    resolvedGame, loadingMore, hasMore, requestGeneration, sort, hardwareScope, detectedGpu, detectedDevices,
                                    currentPage, coroutineScope, errorMessage, service, runs, total, context,
                                )
                            }) { Content() }
                        }
                    } else if (runs.value.isEmpty() && !loadingMore.value) {
                        item { Text(stringResource(if (thisGpu) R.string.community_config_no_gpu_results else R.string.community_config_no_compatible_results)) }
                    } else if (hasMore.value && !loadingMore.value) {
                        item { TextButton(onClick = loadMore) { Text(stringResource(R.string.community_config_load_more)) } }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismissRequest) { Text(stringResource(R.string.close)) } },
    )
}
