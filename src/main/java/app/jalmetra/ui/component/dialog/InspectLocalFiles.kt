/*
 * Passes a list of picked file Uris and the Context to LocalModImporter.inspectFiles and returns
 * its selection unchanged.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import android.net.Uri
import app.jalmetra.mods.LocalModImporter
import app.jalmetra.mods.LocalModSourceSelection

internal suspend fun inspectLocalFiles(
    context: Context,
    uris: List<Uri>,
): LocalModSourceSelection =
    LocalModImporter.inspectFiles(context, uris)
