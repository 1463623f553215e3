/*
 * Saves one install's in-progress mod configuration to its app's cache, built only from snapshot
 * values the caller captured beforehand.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import app.jalmetra.data.ModInstall
import app.jalmetra.mods.ModConfigurationDraft
import app.jalmetra.mods.ModConfigurationDraftStore
import app.jalmetra.mods.ModConfigurationRecipe
import app.jalmetra.mods.NexusModManager

internal fun saveDraftSnapshot(
    draftSnapshot: List<RecipeDraft>,
    context: Context,
    install: ModInstall,
    placementChoiceSnapshot: String,
    automaticOptionsSnapshot: Map<String, String>,
    riskyTargetsApprovedSnapshot: Boolean,
    fomodSelectionsSnapshot: Map<String, List<String>>,
) {
    // Each draft becomes a recipe tagged with this install's id, then is mapped below into the
    // stored ModConfigurationRecipe form.
    val recipes = draftSnapshot.map { it.toRecipe(install.installId) }
    ModConfigurationDraftStore.write(
        cacheRoot = NexusModManager.cacheRoot(context, install.appId),
        draft = ModConfigurationDraft(
            installId = install.installId,
            archiveIdentity = ModConfigurationDraftStore.archiveIdentity(install),
            placementChoice = placementChoiceSnapshot,
            automaticPlacementOptions = automaticOptionsSnapshot,
            riskyTargetsApproved = riskyTargetsApprovedSnapshot,
            fomodSelections = fomodSelectionsSnapshot,
            recipes = recipes.map(ModConfigurationRecipe::from),
        ),
    )
}
