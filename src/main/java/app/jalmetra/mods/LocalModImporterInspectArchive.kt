/*
 * Checks that one picked archive opens and yields at least one byte, then wraps its metadata in an
 * ARCHIVE selection with a file count of 1. A missing stream and a failed read both raise the
 * unreadable message. An end-of-stream first read raises the empty message.
 */
package app.jalmetra.mods

import android.content.Context
import android.net.Uri
import app.jalmetra.R
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** Inspects one archive and verifies it carries at least one readable byte. */
internal suspend fun inspectArchive(context: Context, uri: Uri): LocalModSourceSelection {
    // Stops a cancelled job before any content resolver work starts.
    currentCoroutineContext().ensureActive()
    val metadata = LocalModImporter.queryOpenDocument(context, uri)
    LocalModImporter.openLocalInputStream(
        context,
        uri,
        IOException(context.getString(R.string.local_mod_unreadable)),
    )?.use { input ->
        currentCoroutineContext().ensureActive()
        // Reads only the first byte; a result of -1 means the stream has no content.
        val firstByte = try {
            input.read()
        } catch (cause: Exception) {
            // Cancellation passes through unchanged so it is not reported as an unreadable
            // archive.
            if (cause is CancellationException) throw cause
            throw IOException(context.getString(R.string.local_mod_unreadable), cause)
        }
        if (firstByte < 0) {
            throw IOException(context.getString(R.string.local_mod_empty))
        }
    } ?: throw IOException(context.getString(R.string.local_mod_unreadable))
    // A missing declared size is reported as 0.
    return LocalModSourceSelection(
        type = LocalModSourceType.ARCHIVE,
        uris = listOf(uri),
        displayName = metadata.displayName,
        sizeBytes = metadata.sizeBytes ?: 0L,
        fileCount = 1,
    )
}
