/*
 * Inserts a ModPlacementRecipe row with INSERT OR REPLACE, so a row that conflicts on a uniqueness
 * constraint is deleted and replaced by this one. bind fills the 10 placeholders in the order of
 * the column list.
 */
package app.jalmetra.db.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import app.jalmetra.data.ModPlacementRecipe

class ModPlacementRecipeInsertAdapter : EntityInsertAdapter<ModPlacementRecipe>() {
    /**
     * nullif(?, 0) maps a recipeId of 0 to NULL so that SQLite can assign the key; a nonzero
     * recipeId replaces any row with the same id.
     */
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `mod_placement_recipe` (`recipe_id`,`install_id`,`source_subpath`,`target_root`,`target_relative_path`,`target_file_name`,`mode`,`strip_prefix_segments`,`include_source_directory`,`enabled`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ModPlacementRecipe) {
        statement.bindLong(1, entity.recipeId)
        statement.bindText(2, entity.installId)
        statement.bindText(3, entity.sourceSubpath)
        statement.bindText(4, entity.targetRoot)
        statement.bindText(5, entity.targetRelativePath)
        statement.bindText(6, entity.targetFileName)
        statement.bindText(7, entity.mode)
        // stripPrefixSegments is widened from Int with toLong for bindLong; for example, 2 is
        // stored as 2.
        statement.bindLong(8, entity.stripPrefixSegments.toLong())
        // Both boolean fields are stored as 1 for true and 0 for false.
        val _tmp = if (entity.includeSourceDirectory) 1L else 0L
        statement.bindLong(9, _tmp)
        val _tmp_1 = if (entity.enabled) 1L else 0L
        statement.bindLong(10, _tmp_1)
    }
}
