/*
 * Stores the placement rules of mod installs, several per install since the install_id index isn't
 * unique. Each rule belongs to its ModInstall and is deleted with it by cascade.
 */
package app.jalmetra.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** Where one part of a mod's files goes in the game ([mode] holds a [ModPlacementMode] name). */
@Entity(
    tableName = "mod_placement_recipe",
    foreignKeys = [ForeignKey(ModInstall::class, ["install_id"], ["install_id"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("install_id")],
)
/**
 * recipeId 0 makes Room generate the key. mode is free text, so the column also accepts strings
 * that name no ModPlacementMode. The schema puts no range on stripPrefixSegments.
 */
data class ModPlacementRecipe(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "recipe_id") val recipeId: Long = 0,
    @ColumnInfo(name = "install_id") val installId: String,
    @ColumnInfo(name = "source_subpath") val sourceSubpath: String,
    @ColumnInfo(name = "target_root") val targetRoot: String,
    @ColumnInfo(name = "target_relative_path") val targetRelativePath: String,
    @ColumnInfo(name = "target_file_name") val targetFileName: String,
    @ColumnInfo(name = "mode") val mode: String,
    @ColumnInfo(name = "strip_prefix_segments") val stripPrefixSegments: Int,
    @ColumnInfo(name = "include_source_directory") val includeSourceDirectory: Boolean,
    @ColumnInfo(name = "enabled") val enabled: Boolean,
)
