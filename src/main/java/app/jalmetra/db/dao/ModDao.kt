/*
 * Declares the queries for installed mods, the manifests that pair each overwritten target file
 * with a backup of its original, placement recipes, and per-game profiles holding each mod's
 * enabled flag and priority. Simple reads and writes are single statements. The @Transaction
 * default methods combine them, so a replace deletes and reinserts in one transaction and long
 * target lists are split before binding. observeModTables lets callers follow changes to installs
 * and profiles without polling.
 */
package app.jalmetra.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModOverwriteManifest
import app.jalmetra.data.ModPlacementRecipe
import app.jalmetra.data.ModProfile
import app.jalmetra.data.ModProfileInstallState
import kotlinx.coroutines.flow.Flow

@Dao
interface ModDao {
    /**
     * Null when no row has that id.
     */
    @Query("SELECT * FROM mod_install WHERE install_id = :installId")
    suspend fun getInstall(installId: String): ModInstall?

    @Query("SELECT * FROM mod_install WHERE app_id = :appId ORDER BY created_at ASC")
    suspend fun getInstallsForApp(appId: String): List<ModInstall>

    /**
     * Matches status as text and lists installs oldest first by created_at.
     */
    @Query("SELECT * FROM mod_install WHERE status = :status ORDER BY created_at ASC")
    suspend fun getInstallsWithStatus(status: String): List<ModInstall>

    /**
     * Inserts the install or, if a row with its key already exists, updates that row in place.
     */
    @Upsert
    suspend fun upsertInstall(install: ModInstall)

    @Query("UPDATE mod_install SET status = :status WHERE install_id = :installId")
    suspend fun updateInstallStatus(installId: String, status: String)

    /**
     * Sets both columns in one statement, so no reader sees the new enabled value beside the old
     * status.
     */
    @Query("UPDATE mod_install SET enabled = :enabled, status = :status WHERE install_id = :installId")
    suspend fun updateInstallEnabled(installId: String, enabled: Boolean, status: String)

    @Query("DELETE FROM mod_install WHERE install_id = :installId")
    suspend fun deleteInstall(installId: String)

    @Query("SELECT * FROM mod_overwrite_manifest WHERE install_id = :installId ORDER BY manifest_id ASC")
    suspend fun getOverwriteManifests(installId: String): List<ModOverwriteManifest>

    @Query("DELETE FROM mod_overwrite_manifest WHERE install_id = :installId")
    suspend fun deleteOverwriteManifests(installId: String)

    /**
     * Unlike the per-install deletes, this matches rows by manifest id alone, whichever install
     * they belong to.
     */
    @Query("DELETE FROM mod_overwrite_manifest WHERE manifest_id IN (:manifestIds)")
    suspend fun deleteOverwriteManifestsByIds(manifestIds: List<Long>)

    /** Deletes the install's manifests for [targetPaths], in batches under SQLite's variable limit. */
    @Transaction
    suspend fun deleteOverwriteManifestsForTargets(installId: String, targetPaths: List<String>) {
        // 1,200 paths, for example, run as three deletes of 500, 500 and 200, each binding the
        // install id plus its batch; an empty list runs none.
        targetPaths.chunked(500).forEach { _deleteOverwriteManifestsForTargets(installId, it) }
    }

    @Query("DELETE FROM mod_overwrite_manifest WHERE install_id = :installId AND target_path IN (:targetPaths)")
    suspend fun _deleteOverwriteManifestsForTargets(installId: String, targetPaths: List<String>)

    /** Replaces the install's manifests for the targets that [manifests] name with [manifests]. */
    @Transaction
    suspend fun replaceOverwriteManifestsForTargets(installId: String, manifests: List<ModOverwriteManifest>) {
        // distinct keeps a path named by several manifests from being bound twice. Deleting first
        // removes a target's old rows even when the new manifests carry different ids.
        deleteOverwriteManifestsForTargets(installId, manifests.map { it.targetPath }.distinct())
        // Under REPLACE, a manifest whose key already exists overwrites that row.
        insertOverwriteManifests(manifests)
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOverwriteManifests(manifests: List<ModOverwriteManifest>)

    /**
     * The app's overwrite backups that nothing needs any more: those of installs whose files are
     * not in place (any status but APPLIED), so the originals were put back already.
     */
    @Query(
        "SELECT m.* FROM mod_overwrite_manifest m INNER JOIN mod_install i ON i.install_id = m.install_id " +
            "WHERE i.app_id = :appId AND i.status != 'APPLIED' ORDER BY m.manifest_id ASC",
    )
    /**
     * The inner join also leaves out manifests whose install_id has no mod_install row, so
     * orphaned manifests never appear here.
     */
    suspend fun getRedundantOverwriteManifestsForApp(appId: String): List<ModOverwriteManifest>

    @Query("SELECT * FROM mod_placement_recipe WHERE install_id = :installId ORDER BY recipe_id ASC")
    suspend fun getRecipesForInstall(installId: String): List<ModPlacementRecipe>

    /** Makes [recipes] the install's whole placement. */
    @Transaction
    suspend fun replaceRecipes(installId: String, recipes: List<ModPlacementRecipe>) {
        // Deleting first drops every recipe not in [recipes]; an empty list leaves the install
        // with none.
        deleteRecipes(installId)
        insertRecipes(recipes)
    }

    @Query("DELETE FROM mod_placement_recipe WHERE install_id = :installId")
    suspend fun deleteRecipes(installId: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRecipes(recipes: List<ModPlacementRecipe>)

    /**
     * Lowest priority value first.
     */
    @Query("SELECT * FROM mod_profile_install_state WHERE app_id = :appId AND profile_id = :profileId ORDER BY priority ASC")
    suspend fun getProfileInstallStates(appId: String, profileId: String): List<ModProfileInstallState>

    @Query("SELECT * FROM mod_profile WHERE app_id = :appId ORDER BY created_at ASC")
    suspend fun getProfilesForApp(appId: String): List<ModProfile>

    @Upsert
    suspend fun upsertProfile(profile: ModProfile)

    /** Makes [profileId] the game's one active profile. */
    @Query("UPDATE mod_profile SET active = (profile_id = :profileId) WHERE app_id = :appId")
    suspend fun setActiveProfile(appId: String, profileId: String)

    /**
     * This is an insert with REPLACE: a clashing row is deleted and the new one inserted, not
     * updated in place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertProfileInstallStates(states: List<ModProfileInstallState>)

    /** Adds [states] for the installs that the database still holds: one deleted meanwhile has none. */
    @Transaction
    suspend fun insertStatesOfHeldInstalls(states: List<ModProfileInstallState>) {
        // Each state costs one getInstall lookup, and the checks and the insert share one
        // transaction, so the states kept are those whose install was present when it ran.
        upsertProfileInstallStates(states.filter { getInstall(it.installId) != null })
    }

    /** Drops a profile and its mods' states in it. */
    @Transaction
    suspend fun deleteProfile(profileId: String) {
        // States go first, then the profile row; both run in one transaction, so a failure keeps
        // both.
        _deleteProfileInstallStates(profileId)
        _deleteProfile(profileId)
    }

    @Query("DELETE FROM mod_profile_install_state WHERE profile_id = :profileId")
    suspend fun _deleteProfileInstallStates(profileId: String)

    @Query("DELETE FROM mod_profile WHERE profile_id = :profileId")
    suspend fun _deleteProfile(profileId: String)

    /** Emits now and after each change to the mods, their profiles or their states in them. */
    fun observeModTables(): Flow<Set<String>>
}
