/*
 * On the IO dispatcher, loads an install's placement recipes from the DAO and its saved
 * configuration draft from the app's cache root, and returns both as one pair.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModPlacementRecipe
import app.jalmetra.db.dao.ModDao
import app.jalmetra.mods.ModConfigurationDraft
import app.jalmetra.mods.ModConfigurationDraftStore
import app.jalmetra.mods.NexusModManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadRecipes(
    dao: ModDao,
    install: ModInstall,
    context: Context,
): Pair<List<ModPlacementRecipe>, ModConfigurationDraft> =
    withContext(Dispatchers.IO) {
        val recipes = dao.getRecipesForInstall(install.installId)
        // The cache root is chosen by install.appId, so the draft depends on the app as well as
        // the install.
        val draft = ModConfigurationDraftStore.read(
            NexusModManager.cacheRoot(context, install.appId),
            install,
        )
        recipes to draft
    }
