/*
 * Suspend wrapper that passes one picked archive Uri and the Context to
 * LocalModImporter.inspectArchive and returns its selection unchanged.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import android.net.Uri
import app.jalmetra.mods.LocalModImporter
import app.jalmetra.mods.LocalModSourceSelection

internal suspend fun inspectLocalArchive(
    context: Context,
    uri: Uri,
): LocalModSourceSelection =
    LocalModImporter.inspectArchive(context, uri)
