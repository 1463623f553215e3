/*
 * Reports whether an install's staged local content is complete enough to resume, by asking
 * NexusModManager.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import app.jalmetra.data.ModInstall
import app.jalmetra.mods.NexusModManager

private fun canResumeStagedContent(
    context: Context,
    install: ModInstall,
): Boolean = NexusModManager.hasCompletePendingLocalContent(context, install)
