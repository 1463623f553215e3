/*
 * Expands the picked loose-file URIs through the importer's enumeration and summarizes the result
 * as a FILES selection.
 */
package app.jalmetra.mods

import android.content.Context
import android.net.Uri
import app.jalmetra.R
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** Enumerates selected loose files and summarizes them as a selection. */
internal suspend fun inspectFiles(context: Context, uris: List<Uri>): LocalModSourceSelection {
    // Captured once so the enumeration callback can check for cancellation without calling a
    // suspend function.
    val coroutineContext = currentCoroutineContext()
    val entries = LocalModImporter.enumerateLooseFiles(context, uris) { coroutineContext.ensureActive() }
    // The URIs come from the enumerated entries, not the input list. One entry is labeled by its
    // relative path; three entries use the selected-files text with 3.
    return LocalModSourceSelection(
        type = LocalModSourceType.FILES,
        uris = entries.map { it.uri },
        displayName = if (entries.size == 1) entries.single().relativePath else
            context.getString(R.string.local_mod_selected_files, entries.size),
        sizeBytes = LocalModImporter.declaredTotalBytes(context, entries),
        fileCount = entries.size,
    )
}
