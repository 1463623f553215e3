/*
 * Shows the install dialog for one Amazon product, with its download size, install size and free
 * space. A LaunchedEffect keyed on visibility and product id resets the scroll and sets the
 * loading flag. It then reads the sizes on the IO dispatcher, reads free space on the games path
 * and clears the flag. The results fill one fixed row and the space summary passed to
 * GameContentDialog.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import app.jalmetra.service.amazon.AmazonConstants
import app.jalmetra.service.amazon.AmazonService
import app.jalmetra.ui.data.GameDisplayInfo
import app.jalmetra.utils.StorageUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.util.concurrent.CancellationException

@Composable
fun AmazonGameManagerDialog(
    visible: Boolean,
    productId: String,
    onGetDisplayInfo: @Composable (Context) -> GameDisplayInfo,
    onInstall: () -> Unit,
    onDismissRequest: () -> Unit,
) {
    val context = LocalContext.current
    val dialogBodyScrollState = rememberScrollState()

    var sizesLoading by remember { mutableStateOf(true) }
    var downloadSizeBytes by remember { mutableLongStateOf(0L) }
    var installSizeBytes by remember { mutableLongStateOf(0L) }
    var availableBytes by remember { mutableLongStateOf(0L) }

    val displayInfo = onGetDisplayInfo(context)

    // This effect also runs when visible turns false, so the sizes are loaded again on every open.
    LaunchedEffect(visible, productId) {
        // The scroll reset runs in a child coroutine, so it does not hold up the size lookup.
        launch { dialogBodyScrollState.scrollTo(0) }
        sizesLoading = true
        val (downloadSize, installSize) = withContext(Dispatchers.IO) {
            try {
                val amazonGame = AmazonService.getAmazonGameOf(productId)
                // Fall back to fetching the download size when the cached one is missing
                val download = amazonGame?.downloadSize?.takeIf { it > 0 }
                    ?: AmazonService.fetchDownloadSize(productId)
                    ?: 0L
                // The install size has no fallback fetch, so when it is unknown it stays 0.
                val install = amazonGame?.installSize ?: 0L
                download to install
            } catch (e: Exception) {
                // Cancellation is rethrown, so a key change stops this load instead of logging it
                // as a failure.
                if (e is CancellationException) throw e
                Timber.e(e, "Failed to load sizes for Amazon product $productId")
                0L to 0L
            }
        }
        downloadSizeBytes = downloadSize
        installSizeBytes = installSize
        // This runs on the effect's own dispatcher, not IO, and any failure leaves 0 free bytes.
        availableBytes = try {
            StorageUtils.getAvailableSpace(AmazonConstants.defaultAmazonGamesPath(context))
        } catch (_: Exception) {
            0L
        }
        sizesLoading = false
    }

    // The return comes after the effect, so the effect is still registered while the dialog is
    // hidden.
    if (!visible) return

    // The only row is the product itself, selected and not selectable, so DLC toggling does
    // nothing.
    val contentRows = listOf(
        GameContentRow(
            productId = productId,
            title = displayInfo.name,
            downloadSize = downloadSizeBytes,
            installSize = installSizeBytes,
            selected = true,
            selectable = false,
        ),
    )

    // Install is enabled when free space is at least the install size. For example, 2 GiB free
    // against a 3 GiB install disables it. When both values are 0 it stays enabled.
    GameContentDialog(
        displayInfo = displayInfo,
        scrollState = dialogBodyScrollState,
        loading = sizesLoading,
        contentRows = contentRows,
        onToggleDlc = { _, _ -> },
        formatDownloadSize = { StorageUtils.formatBinarySize(it) },
        spaceLeftText = stringResource(
            R.string.steam_install_space,
            StorageUtils.formatBinarySize(downloadSizeBytes),
            StorageUtils.formatBinarySize(installSizeBytes),
            StorageUtils.formatBinarySize(availableBytes),
        ),
        isInstallEnabled = availableBytes >= installSizeBytes,
        onInstall = onInstall,
        onDismissRequest = onDismissRequest,
    )
}
