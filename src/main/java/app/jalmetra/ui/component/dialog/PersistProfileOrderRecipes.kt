/*
 * Writes each install's planned recipes by replacing that install's stored recipes, one install at
 * a time.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.db.dao.ModDao

internal suspend fun persistProfileOrderRecipes(
    plan: ProfileOrderPlan,
    dao: ModDao,
) {
    plan.recipesToPersist.forEach { (installId, recipes) ->
        dao.replaceRecipes(installId, recipes)
    }
}
