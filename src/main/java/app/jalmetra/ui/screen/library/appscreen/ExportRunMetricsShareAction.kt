/*
 * Exports a library item's run metrics to a file on the IO dispatcher, then shares that file as a
 * content URI through the system chooser.
 */
package app.jalmetra.ui.screen.library.appscreen

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import app.jalmetra.R
import app.jalmetra.data.LibraryItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BaseAppScreen.exportRunMetricsShare(context: Context, libraryItem: LibraryItem) {
        // A null export result ends the action silently, with no chooser shown.
        val file = withContext(Dispatchers.IO) { exportRunMetricsFile(context, libraryItem) } ?: return
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The receiving app needs this grant to read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.option_export_run_metrics)))
    }
