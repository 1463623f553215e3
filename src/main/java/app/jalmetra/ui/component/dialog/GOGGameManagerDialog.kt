/*
 * Composable that, while visible, loads the free space at the game's install path, its DLC options
 * with base sizes, and the stored game record on the IO dispatcher, then shows GameContentDialog
 * with the base game as the first row followed by each DLC. Checkbox state lives in a map keyed by
 * product id, which each load refills and which the row toggles and select-all write to. Download
 * and install totals are recomputed on every recomposition from the base sizes and the newly
 * checked DLC, and free space is checked against them to enable install. Retry increments
 * reloadKey, which restarts the load.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import app.jalmetra.data.GOGGame
import app.jalmetra.service.gog.GOGConstants
import app.jalmetra.service.gog.GOGService
import app.jalmetra.service.gog.GogDlcKind
import app.jalmetra.service.gog.GogDlcOption
import app.jalmetra.ui.data.GameDisplayInfo
import app.jalmetra.utils.StorageUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Dialog listing a GOG game's base content and its DLC with download/install sizes,
 * letting the user pick which DLC to install.
 */
@Composable
fun GOGGameManagerDialog(
    visible: Boolean,
    isInstalled: Boolean,
    onGetDisplayInfo: @Composable (Context) -> GameDisplayInfo,
    onGetLanguage: () -> String,
    onInstall: (selectedProductIds: Set<String>) -> Unit,
    onDismissRequest: () -> Unit,
) {
    val context = LocalContext.current
    val scrollState = rememberScrollState()
    // onGetDisplayInfo is composable and runs on every recomposition; its game id, as a string,
    // keys every service lookup and is the base row's product id.
    val displayInfo = onGetDisplayInfo(context)
    val gameId = displayInfo.gameId.toString()

    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var reloadKey by remember { mutableIntStateOf(0) }
    var baseGame by remember { mutableStateOf<GOGGame?>(null) }
    var availableBytes by remember { mutableLongStateOf(0L) }
    var options by remember { mutableStateOf(emptyList<GogDlcOption>()) }
    // Base download and install size from the options result; a zero in either slot sends that
    // size to the game record's value instead.
    var baseSizes by remember { mutableStateOf(0L to 0L) }
    val selectedIds = remember { mutableStateMapOf<String, Boolean>() }

    // Keyed on visible and reloadKey, so opening the dialog or pressing retry cancels any running
    // load and starts a new one; when hidden it returns at once and the old state is kept.
    LaunchedEffect(visible, reloadKey) {
        if (!visible) return@LaunchedEffect
        loading = true
        loadError = null
        // The scroll reset runs in a child coroutine so the load does not wait for the animation.
        launch { scrollState.animateScrollTo(0) }
        val (game, space, optionsResult) = withContext(Dispatchers.IO) {
            // Without a recorded install path, free space is measured at the default GOG games
            // path.
            val installPath = GOGService.getInstallPath(gameId)
                ?: GOGConstants.defaultGOGGamesPath
            // If free space can't be read it counts as 0, so any nonzero install total marks
            // storage as insufficient and disables install.
            val space = try {
                StorageUtils.getAvailableSpaceForUncreatedPath(installPath)
            } catch (e: Exception) {
                0L
            }
            val result = try {
                GOGService.getDlcOptions(context, gameId, onGetLanguage())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            Triple(GOGService.getGOGGameOf(gameId), space, result)
        }
        baseGame = game
        availableBytes = space
        options = optionsResult.getOrNull()?.dlcs ?: emptyList()
        baseSizes = optionsResult.getOrNull()?.let { it.baseDownloadSize to it.baseInstallSize }
            ?: (0L to 0L)
        // A failure without a message still yields a non-null empty string, so the error text and
        // retry stay visible.
        loadError = optionsResult.exceptionOrNull()?.let { it.message ?: "" }
        // Installed and selectable DLC start out selected.
        selectedIds.clear()
        options.forEach { selectedIds[it.productId] = it.installed || it.isSelectable }
        loading = false
    }

    // Installed DLC are shown but locked, so only uninstalled selectable ones count for select-all
    // and the totals.
    val selectableOptions = options.filter { it.isSelectable && !it.installed }
    val allSelectableSelected = selectableOptions.isNotEmpty() &&
        selectableOptions.all { selectedIds[it.productId] == true }
    val newSelections = options.filter { it.isSelectable && !it.installed && selectedIds[it.productId] == true }
    // Titles of DLC whose kind is unknown become the retry message when the load itself did not
    // fail.
    val unresolvedTitles = options.filter { it.kind == GogDlcKind.UNKNOWN }.map { it.title }

    // An already-installed base adds nothing to the totals.
    val baseDownload = if (isInstalled) 0L else (baseSizes.first.takeIf { it > 0 } ?: baseGame?.downloadSize ?: 0L)
    val baseInstall = if (isInstalled) 0L else (baseSizes.second.takeIf { it > 0 } ?: baseGame?.installSize ?: 0L)
    val totalDownload = baseDownload + newSelections.sumOf { it.downloadSize }
    // Each row reserves the larger of its download and install size.
    val totalInstall = maxOf(baseInstall, baseDownload) +
        newSelections.sumOf { maxOf(it.installSize, it.downloadSize) }
    val insufficientStorage = availableBytes < totalInstall
    // An installed game needs at least one new DLC checked; a fresh install is allowed with no DLC
    // as long as space suffices.
    val installEnabled = !insufficientStorage && (!isInstalled || newSelections.isNotEmpty())

    // The state and load effect above stay composed while hidden; only the drawing is skipped.
    if (!visible) return

    val retryMessage = loadError
        ?: unresolvedTitles.takeIf { it.isNotEmpty() }?.joinToString(", ")

    val rows = buildList {
        // The base row always shows as checked and can't be toggled.
        add(
            GameContentRow(
                productId = gameId,
                title = displayInfo.name,
                downloadSize = baseDownload,
                installSize = baseInstall,
                installed = isInstalled,
                selected = true,
                selectable = false,
            ),
        )
        options.forEach { option ->
            add(
                GameContentRow(
                    productId = option.productId,
                    title = option.title,
                    downloadSize = option.downloadSize,
                    installSize = option.installSize,
                    statusText = when (option.kind) {
                        // NONE and UNKNOWN always get a status label, INSTALLER gets one only
                        // while not installed, and every other kind gets none.
                        GogDlcKind.NONE -> stringResource(R.string.gog_dlc_not_installable)
                        GogDlcKind.UNKNOWN -> stringResource(R.string.gog_dlc_unresolved)
                        GogDlcKind.INSTALLER -> if (!option.installed) {
                            stringResource(R.string.gog_dlc_installs_on_launch)
                        } else {
                            null
                        }
                        else -> null
                    },
                    installed = option.installed,
                    selected = selectedIds[option.productId] == true,
                    selectable = option.isSelectable && !option.installed,
                ),
            )
        }
    }

    GameContentDialog(
        displayInfo,
        scrollState,
        loading,
        rows,
        { productId, checked -> selectedIds[productId] = checked },
        { StorageUtils.formatBinarySize(it) },
        stringResource(
            R.string.steam_install_space,
            StorageUtils.formatBinarySize(totalDownload),
            StorageUtils.formatBinarySize(totalInstall),
            StorageUtils.formatBinarySize(availableBytes),
        ),
        installEnabled,
        {
            // The installed set sent back holds already-installed DLC plus checked selectable
            // ones; the base game's id is not in it.
            onInstall(
                options
                    .filter { it.installed || (it.isSelectable && selectedIds[it.productId] == true) }
                    .map { it.productId }
                    .toSet(),
            )
        },
        onDismissRequest,
        errorMessage = retryMessage?.let { stringResource(R.string.gog_dlc_load_failed, it) },
        onRetry = { reloadKey++ },
        showSelectAll = selectableOptions.isNotEmpty(),
        allSelected = allSelectableSelected,
        onToggleSelectAll = {
            val selectAll = !allSelectableSelected
            selectableOptions.forEach { selectedIds[it.productId] = selectAll }
        },
    )
}

// DLC the user can pick: installable and of a known kind.
private val GogDlcOption.isSelectable: Boolean
    get() = installable && kind != GogDlcKind.UNKNOWN
