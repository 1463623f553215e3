/*
 * Runs a sound pack zip import on the IO dispatcher, setting the in-progress flag for its
 * duration, then hands the caller a text message built from the result.
 */
package app.jalmetra.ui.screen.settings

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import app.jalmetra.theme.sound.SoundPackManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importZipAndReport(
    importing: MutableState<Boolean>,
    uri: Uri,
    ctx: Context,
    onMessage: (String) -> Unit,
) {
    importing.value = true
    val r = withContext(Dispatchers.IO) { SoundPackManager.importZip(uri) }
    importing.value = false
    onMessage(installedText(ctx, r))
}
