/*
 * Carries out ModDao's queries against a RoomDatabase. Reads use a read-only connection without a
 * transaction, while each single write runs in its own transaction through write. The interface's
 * default methods are re-entered inside performInTransactionSuspending, so all their steps commit
 * or roll back together. readInstalls and readManifests hold the row mapping shared by every query
 * on those tables and find columns by name. IN lists get one placeholder per element at call time,
 * so each such call prepares SQL of its own length.
 */
package app.jalmetra.db.dao

import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModOverwriteManifest
import app.jalmetra.data.ModPlacementRecipe
import app.jalmetra.data.ModProfile
import app.jalmetra.data.ModProfileInstallState
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * The mod tables' DAO. Its entity adapters are the Mod*Adapter classes beside it: the
 * insert/update pair of ModInstall makes its upsert, the OR REPLACE inserts write recipes and
 * manifests.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class ModDao_Impl(
  __db: RoomDatabase,
) : ModDao {
  /**
   * Set in init from the constructor parameter of the same name; every query and transaction below
   * runs against it.
   */
  private val __db: RoomDatabase

  /**
   * An upsert tries the insert adapter first and, when the row's key already exists, falls back to
   * the update adapter.
   */
  private val __upsertAdapterOfModInstall: EntityUpsertAdapter<ModInstall> =
      EntityUpsertAdapter(ModInstallInsertAdapter(), ModInstallUpdateAdapter())

  /**
   * Adapters live as long as this object and are reused by every call.
   */
  private val __insertAdapterOfModOverwriteManifest = ModOverwriteManifestInsertAdapter()

  private val __insertAdapterOfModPlacementRecipe = ModPlacementRecipeInsertAdapter()

  private val __upsertAdapterOfModProfile: EntityUpsertAdapter<ModProfile> =
      EntityUpsertAdapter(ModProfileInsertAdapter(), ModProfileUpdateAdapter())

  private val __insertAdapterOfModProfileInstallState = ModProfileInstallStateInsertAdapter()
  init {
    this.__db = __db
  }

  /**
   * Reads every row with that id and keeps the first; null when there are none.
   */
  public override suspend fun getInstall(installId: String): ModInstall? =
      readInstalls("SELECT * FROM mod_install WHERE install_id = ?", installId).firstOrNull()

  public override suspend fun getInstallsForApp(appId: String): List<ModInstall> =
      readInstalls("SELECT * FROM mod_install WHERE app_id = ? ORDER BY created_at ASC", appId)

  public override suspend fun getInstallsWithStatus(status: String): List<ModInstall> =
      readInstalls("SELECT * FROM mod_install WHERE status = ? ORDER BY created_at ASC", status)

  /**
   * Runs in a write transaction, so the insert attempt and any update after it commit together.
   */
  public override suspend fun upsertInstall(install: ModInstall): Unit =
      performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfModInstall.upsert(_connection, install)
  }

  /**
   * Placeholders are numbered in SQL order: status is 1 and installId 2, the reverse of the
   * parameter order.
   */
  public override suspend fun updateInstallStatus(installId: String, status: String): Unit =
      write("UPDATE mod_install SET status = ? WHERE install_id = ?") {
    it.bindText(1, status)
    it.bindText(2, installId)
  }

  public override suspend fun updateInstallEnabled(installId: String, enabled: Boolean, status: String): Unit =
      write("UPDATE mod_install SET enabled = ?, status = ? WHERE install_id = ?") {
    // SQLite has no boolean type, so enabled is stored as 1 or 0; the readers here treat any
    // non-zero value as true.
    it.bindLong(1, if (enabled) 1L else 0L)
    it.bindText(2, status)
    it.bindText(3, installId)
  }

  /**
   * Touches only mod_install; this method deletes no manifest, recipe or state rows.
   */
  public override suspend fun deleteInstall(installId: String): Unit =
      write("DELETE FROM mod_install WHERE install_id = ?") { it.bindText(1, installId) }

  public override suspend fun getOverwriteManifests(installId: String): List<ModOverwriteManifest> =
      readManifests("SELECT * FROM mod_overwrite_manifest WHERE install_id = ? ORDER BY manifest_id ASC") {
    it.bindText(1, installId)
  }

  public override suspend fun deleteOverwriteManifests(installId: String): Unit =
      write("DELETE FROM mod_overwrite_manifest WHERE install_id = ?") { it.bindText(1, installId) }

  /**
   * For ids [7, 9] the SQL becomes IN (?,?), with 7 bound at 1 and 9 at 2. Every id goes into this
   * one statement, so it takes as many arguments as the list has ids.
   */
  public override suspend fun deleteOverwriteManifestsByIds(manifestIds: List<Long>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM mod_overwrite_manifest WHERE manifest_id IN (")
    appendPlaceholders(_stringBuilder, manifestIds.size)
    _stringBuilder.append(")")
    // appendPlaceholders writes one ? per id, separated by commas.
    write(_stringBuilder.toString()) { _stmt ->
      manifestIds.forEachIndexed { i, id -> _stmt.bindLong(i + 1, id) }
    }
  }

  public override suspend fun deleteOverwriteManifestsForTargets(installId: String, targetPaths: List<String>): Unit =
      performInTransactionSuspending(__db) {
    // super reaches the interface's default body. Its calls to _deleteOverwriteManifestsForTargets
    // come back to this class and run inside the transaction opened here.
    super@ModDao_Impl.deleteOverwriteManifestsForTargets(installId, targetPaths)
  }

  /**
   * For paths [a, b] the SQL ends in IN (?,?), with installId bound at 1 and the paths at 2 and 3,
   * hence i + 2.
   */
  public override suspend fun _deleteOverwriteManifestsForTargets(installId: String, targetPaths: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM mod_overwrite_manifest WHERE install_id = ? AND target_path IN (")
    appendPlaceholders(_stringBuilder, targetPaths.size)
    _stringBuilder.append(")")
    write(_stringBuilder.toString()) { _stmt ->
      _stmt.bindText(1, installId)
      targetPaths.forEachIndexed { i, path -> _stmt.bindText(i + 2, path) }
    }
  }

  public override suspend fun replaceOverwriteManifestsForTargets(installId: String, manifests: List<ModOverwriteManifest>): Unit =
      performInTransactionSuspending(__db) {
    // The delete and the insert share this transaction, so a failing insert also undoes the
    // delete.
    super@ModDao_Impl.replaceOverwriteManifestsForTargets(installId, manifests)
  }

  /**
   * Runs as its own write transaction when called alone; inside
   * replaceOverwriteManifestsForTargets it joins the outer one.
   */
  public override suspend fun insertOverwriteManifests(manifests: List<ModOverwriteManifest>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfModOverwriteManifest.insert(_connection, manifests)
  }

  public override suspend fun getRedundantOverwriteManifestsForApp(appId: String): List<ModOverwriteManifest> =
      readManifests(
        "SELECT m.* FROM mod_overwrite_manifest m INNER JOIN mod_install i ON i.install_id = m.install_id " +
            "WHERE i.app_id = ? AND i.status != 'APPLIED' ORDER BY m.manifest_id ASC",
      ) { it.bindText(1, appId) }

  public override suspend fun getRecipesForInstall(installId: String): List<ModPlacementRecipe> {
    val _sql: String = "SELECT * FROM mod_placement_recipe WHERE install_id = ? ORDER BY recipe_id ASC"
    // true, false means a read-only connection with no transaction, as for every read here.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, installId)
        // Columns are looked up by name once before the loop. SELECT * may therefore list them in
        // any order, but a missing column throws.
        val _c = { name: String -> getColumnIndexOrThrow(_stmt, name) }
        val _recipeId = _c("recipe_id"); val _installId = _c("install_id"); val _sourceSubpath = _c("source_subpath")
        val _targetRoot = _c("target_root"); val _targetRelativePath = _c("target_relative_path")
        val _targetFileName = _c("target_file_name"); val _mode = _c("mode")
        val _strip = _c("strip_prefix_segments"); val _include = _c("include_source_directory"); val _enabled = _c("enabled")
        val _result: MutableList<ModPlacementRecipe> = mutableListOf()
        while (_stmt.step()) {
          // Integers come back as Long and are narrowed with toInt; the two flags are true for any
          // non-zero value.
          _result.add(ModPlacementRecipe(
            recipeId = _stmt.getLong(_recipeId),
            installId = _stmt.getText(_installId),
            sourceSubpath = _stmt.getText(_sourceSubpath),
            targetRoot = _stmt.getText(_targetRoot),
            targetRelativePath = _stmt.getText(_targetRelativePath),
            targetFileName = _stmt.getText(_targetFileName),
            mode = _stmt.getText(_mode),
            stripPrefixSegments = _stmt.getLong(_strip).toInt(),
            includeSourceDirectory = _stmt.getLong(_include).toInt() != 0,
            enabled = _stmt.getLong(_enabled).toInt() != 0,
          ))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun replaceRecipes(installId: String, recipes: List<ModPlacementRecipe>): Unit =
      performInTransactionSuspending(__db) {
    // Deletion and insertion share this transaction, so a failure part way leaves the old recipes
    // in place.
    super@ModDao_Impl.replaceRecipes(installId, recipes)
  }

  public override suspend fun deleteRecipes(installId: String): Unit =
      write("DELETE FROM mod_placement_recipe WHERE install_id = ?") { it.bindText(1, installId) }

  public override suspend fun insertRecipes(recipes: List<ModPlacementRecipe>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfModPlacementRecipe.insert(_connection, recipes)
  }

  public override suspend fun getProfileInstallStates(appId: String, profileId: String): List<ModProfileInstallState> {
    val _sql: String = "SELECT * FROM mod_profile_install_state WHERE app_id = ? AND profile_id = ? ORDER BY priority ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // appId is slot 1 and profileId slot 2, matching the WHERE clause.
        _stmt.bindText(1, appId)
        _stmt.bindText(2, profileId)
        val _c = { name: String -> getColumnIndexOrThrow(_stmt, name) }
        val _profileId = _c("profile_id"); val _installId = _c("install_id"); val _appId = _c("app_id")
        val _enabled = _c("enabled"); val _priority = _c("priority"); val _updatedAt = _c("updated_at")
        val _result: MutableList<ModProfileInstallState> = mutableListOf()
        while (_stmt.step()) {
          _result.add(ModProfileInstallState(
            profileId = _stmt.getText(_profileId),
            installId = _stmt.getText(_installId),
            appId = _stmt.getText(_appId),
            enabled = _stmt.getLong(_enabled).toInt() != 0,
            priority = _stmt.getLong(_priority).toInt(),
            updatedAt = _stmt.getLong(_updatedAt),
          ))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Oldest profile first by created_at.
   */
  public override suspend fun getProfilesForApp(appId: String): List<ModProfile> {
    val _sql: String = "SELECT * FROM mod_profile WHERE app_id = ? ORDER BY created_at ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, appId)
        val _c = { name: String -> getColumnIndexOrThrow(_stmt, name) }
        val _profileId = _c("profile_id"); val _appId = _c("app_id"); val _name = _c("name")
        val _active = _c("active"); val _createdAt = _c("created_at"); val _updatedAt = _c("updated_at")
        val _result: MutableList<ModProfile> = mutableListOf()
        while (_stmt.step()) {
          _result.add(ModProfile(
            profileId = _stmt.getText(_profileId),
            appId = _stmt.getText(_appId),
            name = _stmt.getText(_name),
            active = _stmt.getLong(_active).toInt() != 0,
            createdAt = _stmt.getLong(_createdAt),
            updatedAt = _stmt.getLong(_updatedAt),
          ))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Takes the same insert-then-update path as upsertInstall, through the profile adapters.
   */
  public override suspend fun upsertProfile(profile: ModProfile): Unit =
      performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfModProfile.upsert(_connection, profile)
  }

  /**
   * The comparison yields 1 or 0 per row. With profiles A, B and C of the app and profileId B, B
   * gets 1 while A and C get 0. An id matching none of them leaves the app with no active profile.
   */
  public override suspend fun setActiveProfile(appId: String, profileId: String): Unit =
      write("UPDATE mod_profile SET active = (profile_id = ?) WHERE app_id = ?") {
    it.bindText(1, profileId)
    it.bindText(2, appId)
  }

  /**
   * Goes through the insert adapter, not an upsert one, so a clash follows the interface's REPLACE
   * strategy.
   */
  public override suspend fun upsertProfileInstallStates(states: List<ModProfileInstallState>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfModProfileInstallState.insert(_connection, states)
  }

  /**
   * Each getInstall check made by the default body runs inside this transaction.
   */
  public override suspend fun insertStatesOfHeldInstalls(states: List<ModProfileInstallState>): Unit =
      performInTransactionSuspending(__db) { super@ModDao_Impl.insertStatesOfHeldInstalls(states) }

  /**
   * The states and the profile row are removed together or not at all.
   */
  public override suspend fun deleteProfile(profileId: String): Unit =
      performInTransactionSuspending(__db) { super@ModDao_Impl.deleteProfile(profileId) }

  public override suspend fun _deleteProfileInstallStates(profileId: String): Unit =
      write("DELETE FROM mod_profile_install_state WHERE profile_id = ?") { it.bindText(1, profileId) }

  public override suspend fun _deleteProfile(profileId: String): Unit =
      write("DELETE FROM mod_profile WHERE profile_id = ?") { it.bindText(1, profileId) }

  /**
   * Only these three tables are watched, so writes to manifests or recipes alone cause no
   * emission. Each emission carries the set of table names involved.
   */
  public override fun observeModTables(): Flow<Set<String>> =
      __db.invalidationTracker.createFlow("mod_install", "mod_profile", "mod_profile_install_state")

  /** Runs one write statement in a transaction, with [bind] filling its arguments. */
  private suspend fun write(_sql: String, bind: (SQLiteStatement) -> Unit): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // bind runs before the single step; a write statement returns no rows, so one step completes
      // it.
      bind(_stmt)
      _stmt.step()
    } finally {
      // Closing in finally releases the statement even when bind or step throws, and the exception
      // still reaches the caller.
      _stmt.close()
    }
  }

  /**
   * Shared by the three install queries; each binds its single key at 1 and gets rows in its SQL's
   * order.
   */
  private suspend fun readInstalls(_sql: String, key: String): List<ModInstall> =
      performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindText(1, key)
      val _c = { name: String -> getColumnIndexOrThrow(_stmt, name) }
      val _installId = _c("install_id"); val _appId = _c("app_id"); val _source = _c("source")
      val _domain = _c("nexus_game_domain"); val _modId = _c("nexus_mod_id"); val _fileId = _c("nexus_file_id")
      val _modName = _c("mod_name"); val _fileName = _c("file_name"); val _version = _c("version")
      val _size = _c("size_bytes"); val _archive = _c("archive_path"); val _extracted = _c("extracted_path")
      val _enabled = _c("enabled"); val _status = _c("status"); val _created = _c("created_at")
      val _updated = _c("updated_at"); val _downloaded = _c("downloaded_at"); val _metadata = _c("metadata_json")
      val _sha = _c("archive_sha256")
      val _result: MutableList<ModInstall> = mutableListOf()
      // Only nexus_game_domain, nexus_mod_id and nexus_file_id are checked for NULL; every other
      // column is read as non-null text or integer.
      while (_stmt.step()) {
        _result.add(ModInstall(
          installId = _stmt.getText(_installId),
          appId = _stmt.getText(_appId),
          source = _stmt.getText(_source),
          nexusGameDomain = if (_stmt.isNull(_domain)) null else _stmt.getText(_domain),
          nexusModId = if (_stmt.isNull(_modId)) null else _stmt.getLong(_modId).toInt(),
          nexusFileId = if (_stmt.isNull(_fileId)) null else _stmt.getLong(_fileId).toInt(),
          modName = _stmt.getText(_modName),
          fileName = _stmt.getText(_fileName),
          version = _stmt.getText(_version),
          sizeBytes = _stmt.getLong(_size),
          archivePath = _stmt.getText(_archive),
          extractedPath = _stmt.getText(_extracted),
          enabled = _stmt.getLong(_enabled).toInt() != 0,
          status = _stmt.getText(_status),
          createdAt = _stmt.getLong(_created),
          updatedAt = _stmt.getLong(_updated),
          downloadedAt = _stmt.getLong(_downloaded),
          metadataJson = _stmt.getText(_metadata),
          archiveSha256 = _stmt.getText(_sha),
        ))
      }
      // An empty list, not null, when no row matches.
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Shared by both manifest queries, with bind setting the arguments; the join query's m.* yields
   * the same column names as a plain SELECT *.
   */
  private suspend fun readManifests(_sql: String, bind: (SQLiteStatement) -> Unit): List<ModOverwriteManifest> =
      performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      bind(_stmt)
      val _c = { name: String -> getColumnIndexOrThrow(_stmt, name) }
      val _manifestId = _c("manifest_id"); val _installId = _c("install_id"); val _target = _c("target_path")
      val _backup = _c("backup_path"); val _origHash = _c("original_hash"); val _origSize = _c("original_size")
      val _origMtime = _c("original_mtime"); val _instHash = _c("installed_hash"); val _instSize = _c("installed_size")
      val _instMtime = _c("installed_mtime"); val _timestamp = _c("timestamp")
      val _result: MutableList<ModOverwriteManifest> = mutableListOf()
      while (_stmt.step()) {
        _result.add(ModOverwriteManifest(
          manifestId = _stmt.getLong(_manifestId),
          installId = _stmt.getText(_installId),
          targetPath = _stmt.getText(_target),
          backupPath = _stmt.getText(_backup),
          originalHash = _stmt.getText(_origHash),
          originalSize = _stmt.getLong(_origSize),
          originalMtime = _stmt.getLong(_origMtime),
          installedHash = _stmt.getText(_instHash),
          installedSize = _stmt.getLong(_instSize),
          installedMtime = _stmt.getLong(_instMtime),
          timestamp = _stmt.getLong(_timestamp),
        ))
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Lists no type converters, since every field is read as text or an integer.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
