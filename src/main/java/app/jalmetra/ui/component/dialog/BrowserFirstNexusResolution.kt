/*
 * Closed set of resolution outcomes: one success variant carrying reference, mod info and file,
 * plus four payload-free failure singletons, so a `when` over it can be exhaustive.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.mods.NexusModFile
import app.jalmetra.mods.NexusModInfo
import app.jalmetra.mods.NexusModReference

sealed interface BrowserFirstNexusResolution {
    data class Resolved(
        val reference: NexusModReference,
        val modInfo: NexusModInfo,
        val file: NexusModFile,
    ) : BrowserFirstNexusResolution

    data object Invalid : BrowserFirstNexusResolution

    data object WrongAccount : BrowserFirstNexusResolution

    data object Expired : BrowserFirstNexusResolution

    data object MissingFile : BrowserFirstNexusResolution
}
