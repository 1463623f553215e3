/*
 * Suspends while LocalModImporter inspects the chosen folder Uri and returns its description of
 * the mod source found there.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import android.net.Uri
import app.jalmetra.mods.LocalModImporter
import app.jalmetra.mods.LocalModSourceSelection

internal suspend fun inspectLocalFolder(context: Context, folderUri: Uri): LocalModSourceSelection =
    LocalModImporter.inspectFolder(context, folderUri)
