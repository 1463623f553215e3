/*
 * Implements the PluviaDatabase Room database over nineteen SQLite tables of game, licence,
 * install and mod data, plus Room's own room_master_table. createOpenDelegate supplies the
 * version-30 schema as callbacks: create every table and index on a fresh file, drop them for a
 * destructive reset, turn on foreign keys at each open, and, after migrations, compare every live
 * table with the expected columns, keys and indices, failing at the first mismatch. The
 * invalidation tracker and clearAllTables repeat the same nineteen table names, so a table added
 * to createAllTables must also be added to both lists. Each DAO implementation is built lazily,
 * once per database instance, and createAutoMigrations hands Room the version steps it chains
 * toward version 30.
 */
package app.jalmetra.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

import app.jalmetra.db.dao.AmazonGameDao
import app.jalmetra.db.dao.AmazonGameDao_Impl
import app.jalmetra.db.dao.AppInfoDao
import app.jalmetra.db.dao.AppInfoDao_Impl
import app.jalmetra.db.dao.CachedLicenseDao
import app.jalmetra.db.dao.CachedLicenseDao_Impl
import app.jalmetra.db.dao.ChangeNumbersDao
import app.jalmetra.db.dao.ChangeNumbersDao_Impl
import app.jalmetra.db.dao.DownloadingAppInfoDao
import app.jalmetra.db.dao.DownloadingAppInfoDao_Impl
import app.jalmetra.db.dao.EncryptedAppTicketDao
import app.jalmetra.db.dao.EncryptedAppTicketDao_Impl
import app.jalmetra.db.dao.EpicGameDao
import app.jalmetra.db.dao.EpicGameDao_Impl
import app.jalmetra.db.dao.FileChangeListsDao
import app.jalmetra.db.dao.FileChangeListsDao_Impl
import app.jalmetra.db.dao.GOGGameDao
import app.jalmetra.db.dao.GOGGameDao_Impl
import app.jalmetra.db.dao.LibraryPlayHistoryDao
import app.jalmetra.db.dao.LibraryPlayHistoryDao_Impl
import app.jalmetra.db.dao.ModDao
import app.jalmetra.db.dao.ModDao_Impl
import app.jalmetra.db.dao.SteamAppDao
import app.jalmetra.db.dao.SteamAppDao_Impl
import app.jalmetra.db.dao.SteamFileHashCacheDao
import app.jalmetra.db.dao.SteamFileHashCacheDao_Impl
import app.jalmetra.db.dao.SteamLicenseDao
import app.jalmetra.db.dao.SteamLicenseDao_Impl
import app.jalmetra.db.dao.SteamUnlockedBranchDao
import app.jalmetra.db.dao.SteamUnlockedBranchDao_Impl

import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION",
		"REMOVAL"])
/**
 * Concrete database class for PluviaDatabase. Each abstract DAO accessor of the parent is
 * overridden near the end to return a lazily built implementation that is handed this database.
 * The protected hooks in between give Room the schema delegate, the table list to observe, the
 * converter classes each DAO needs and the automatic migrations.
 */
public class PluviaDatabase_Impl : PluviaDatabase() {
	/**
	 * Kotlin's lazy uses synchronized initialization by default, so even if several threads call
	 * steamLicenseDao() at the same moment only one SteamLicenseDao_Impl is constructed. Every
	 * later call returns that same object for the life of this database instance. Nothing is built
	 * at construction time, so opening a database that never uses this DAO never creates it.
	 */
	private val _steamLicenseDao: Lazy<SteamLicenseDao> = lazy {
		SteamLicenseDao_Impl(this)
	}

	/**
	 * Same single-instance rule as _steamLicenseDao. The implementation is created on the first
	 * steamAppDao() call and is given this database as its argument.
	 */
	private val _steamAppDao: Lazy<SteamAppDao> = lazy {
		SteamAppDao_Impl(this)
	}

	/**
	 * Built on the first steamFileHashCacheDao() call and reused after that. Because the lambda
	 * captures this, the DAO is tied to this database instance and is not shared with another
	 * PluviaDatabase_Impl.
	 */
	private val _steamFileHashCacheDao: Lazy<SteamFileHashCacheDao> = lazy {
		SteamFileHashCacheDao_Impl(this)
	}

	/**
	 * Backs appChangeNumbersDao(). The accessor's name differs from the field and type names, so a
	 * search for the accessor will not find this field by its name.
	 */
	private val _changeNumbersDao: Lazy<ChangeNumbersDao> = lazy {
		ChangeNumbersDao_Impl(this)
	}

	/**
	 * Backs appFileChangeListsDao(). As with the other fields, the lazy wrapper guarantees one
	 * FileChangeListsDao_Impl per database.
	 */
	private val _fileChangeListsDao: Lazy<FileChangeListsDao> = lazy {
		FileChangeListsDao_Impl(this)
	}

	/**
	 * Backs libraryPlayHistoryDao(), created on first use.
	 */
	private val _libraryPlayHistoryDao: Lazy<LibraryPlayHistoryDao> = lazy {
		LibraryPlayHistoryDao_Impl(this)
	}

	/**
	 * Backs appInfoDao(), created on first use and then cached.
	 */
	private val _appInfoDao: Lazy<AppInfoDao> = lazy {
		AppInfoDao_Impl(this)
	}

	/**
	 * Backs cachedLicenseDao(), created on first use and then cached.
	 */
	private val _cachedLicenseDao: Lazy<CachedLicenseDao> = lazy {
		CachedLicenseDao_Impl(this)
	}

	/**
	 * Backs encryptedAppTicketDao(), created on first use and then cached.
	 */
	private val _encryptedAppTicketDao: Lazy<EncryptedAppTicketDao> = lazy {
		EncryptedAppTicketDao_Impl(this)
	}

	/**
	 * Backs gogGameDao(). The field keeps the capitalization shown here, which differs from the
	 * accessor's.
	 */
	private val _gOGGameDao: Lazy<GOGGameDao> = lazy {
		GOGGameDao_Impl(this)
	}

	/**
	 * Backs epicGameDao(), created on first use and then cached.
	 */
	private val _epicGameDao: Lazy<EpicGameDao> = lazy {
		EpicGameDao_Impl(this)
	}

	/**
	 * Backs amazonGameDao(), created on first use and then cached.
	 */
	private val _amazonGameDao: Lazy<AmazonGameDao> = lazy {
		AmazonGameDao_Impl(this)
	}

	/**
	 * Backs downloadingAppInfoDao(), created on first use and then cached.
	 */
	private val _downloadingAppInfoDao: Lazy<DownloadingAppInfoDao> = lazy {
		DownloadingAppInfoDao_Impl(this)
	}

	/**
	 * Backs steamUnlockedBranchDao(), created on first use and then cached.
	 */
	private val _steamUnlockedBranchDao: Lazy<SteamUnlockedBranchDao> = lazy {
		SteamUnlockedBranchDao_Impl(this)
	}

	/**
	 * Backs modDao(). Like every other DAO here, it is built from this database on first access
	 * and lives as long as the database object.
	 */
	private val _modDao: Lazy<ModDao> = lazy {
		ModDao_Impl(this)
	}

	/**
	 * Returns a fresh delegate that Room consults while opening the file. The delegate decides no
	 * policy itself. It supplies the callbacks Room runs for creation, destructive reset, opening,
	 * migration and validation, together with the schema version and identity hashes Room checks
	 * against what the file stores.
	 */
	protected override fun createOpenDelegate(): RoomOpenDelegate {
		// 30 is the schema version this code expects. The first string is the identity hash that
		// createAllTables writes into room_master_table, and the second is the legacy form Room
		// also accepts. If a file stores a hash that matches neither, Room refuses to open it
		// rather than trusting a schema it cannot identify.
		val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(30,
				"e5056516bf816d1427eb5602449a6bcf", "b70d7069f0bbefd2bad682ae0c85e729") {
			// Room calls this for a brand-new file, and again after dropAllTables during a
			// destructive reset. Every statement uses IF NOT EXISTS, so an existing object of the
			// same name is left as it is instead of raising an error. That also means a
			// pre-existing table with a different shape is not altered here; onValidateSchema is
			// where such a difference shows up.
			public override fun createAllTables(connection: SQLiteConnection) {
				// One row per id. The three DEFAULT clauses give inserts that omit those columns
				// 'public', 0 and an empty string. onValidateSchema repeats the same literals as
				// defaultValue text, so changing a default here without changing it there makes
				// validation fail.
				connection.execSQL("CREATE TABLE IF NOT EXISTS `app_info` (`id` INTEGER NOT NULL, `is_downloaded` INTEGER NOT NULL, `downloaded_depots` TEXT NOT NULL, `dlc_depots` TEXT NOT NULL, `branch` TEXT NOT NULL DEFAULT 'public', `recovered_install_size_bytes` INTEGER NOT NULL DEFAULT 0, `custom_install_path` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`id`))")
				// AUTOINCREMENT makes SQLite pick each new id larger than any id ever used in the
				// table. An id freed by a delete is therefore never handed out again, and
				// inserting a NULL id lets SQLite choose the next one.
				connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_license` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `license_json` TEXT NOT NULL)")
				// Both columns accept NULL, but appId is an INTEGER PRIMARY KEY and therefore an
				// alias of the rowid. Inserting NULL there makes SQLite assign the next rowid (1
				// in an empty table) instead of storing NULL, and a value that is not an integer
				// is rejected with a datatype mismatch.
				connection.execSQL("CREATE TABLE IF NOT EXISTS `app_change_numbers` (`appId` INTEGER, `changeNumber` INTEGER, PRIMARY KEY(`appId`))")
				// Keyed by app_id, so each app keeps at most one row here. The ticket bytes go in
				// a required BLOB column, and every other field is a required integer with no
				// default, so an insert must supply all eight values.
				connection.execSQL("CREATE TABLE IF NOT EXISTS `encrypted_app_ticket` (`app_id` INTEGER NOT NULL, `result` INTEGER NOT NULL, `ticket_version_no` INTEGER NOT NULL, `crc_encrypted_ticket` INTEGER NOT NULL, `cb_encrypted_user_data` INTEGER NOT NULL, `cb_encrypted_app_ownership_ticket` INTEGER NOT NULL, `encrypted_ticket` BLOB NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`app_id`))")
				// Uses the same rowid-alias key as app_change_numbers, so a NULL appId again
				// becomes a new rowid. userFileInfo is required, though, so an insert that leaves
				// it NULL fails with a NOT NULL constraint error.
				connection.execSQL("CREATE TABLE IF NOT EXISTS `app_file_change_lists` (`appId` INTEGER, `userFileInfo` TEXT NOT NULL, PRIMARY KEY(`appId`))")
				// Unlike the integer-keyed app tables, this one is keyed by a TEXT app_id. That
				// key is not a rowid alias, and a NULL key is refused by NOT NULL. last_played
				// falls back to 0 when an insert omits it.
				connection.execSQL("CREATE TABLE IF NOT EXISTS `library_play_history` (`app_id` TEXT NOT NULL, `last_played` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`app_id`))")
				// The widest table, with one row per id. `order` is quoted because ORDER is an SQL
				// keyword; any hand-written query on this column needs the same quoting. The
				// columns that carry DEFAULT clauses near the end store 0, '' or '[]' when an
				// insert omits them, and those literals must match onValidateSchema exactly.
				connection.execSQL("CREATE TABLE IF NOT EXISTS `steam_app` (`id` INTEGER NOT NULL, `package_id` INTEGER NOT NULL, `owner_account_id` TEXT NOT NULL, `license_flags` INTEGER NOT NULL, `received_pics` INTEGER NOT NULL, `last_change_number` INTEGER NOT NULL, `ufs_parse_version` INTEGER NOT NULL DEFAULT 0, `depots` TEXT NOT NULL, `branches` TEXT NOT NULL, `name` TEXT NOT NULL, `type` INTEGER NOT NULL, `os_list` INTEGER NOT NULL, `release_state` INTEGER NOT NULL, `release_date` INTEGER NOT NULL, `metacritic_score` INTEGER NOT NULL, `metacritic_full_url` TEXT NOT NULL, `logo_hash` TEXT NOT NULL, `logo_small_hash` TEXT NOT NULL, `icon_hash` TEXT NOT NULL, `client_icon_hash` TEXT NOT NULL, `client_tga_hash` TEXT NOT NULL, `small_capsule` TEXT NOT NULL, `header_image` TEXT NOT NULL, `library_assets` TEXT NOT NULL, `primary_genre` INTEGER NOT NULL, `review_score` INTEGER NOT NULL, `review_percentage` INTEGER NOT NULL, `controller_support` INTEGER NOT NULL, `demo_of_app_id` INTEGER NOT NULL, `developer` TEXT NOT NULL, `publisher` TEXT NOT NULL, `homepage_url` TEXT NOT NULL, `game_manual_url` TEXT NOT NULL, `load_all_before_launch` INTEGER NOT NULL, `dlc_app_ids` TEXT NOT NULL, `is_free_app` INTEGER NOT NULL, `dlc_for_app_id` INTEGER NOT NULL, `must_own_app_to_purchase` INTEGER NOT NULL, `dlc_available_on_store` INTEGER NOT NULL, `optional_dlc` INTEGER NOT NULL, `game_dir` TEXT NOT NULL, `install_script` TEXT NOT NULL, `no_servers` INTEGER NOT NULL, `order` INTEGER NOT NULL, `primary_cache` INTEGER NOT NULL, `valid_os_list` INTEGER NOT NULL, `third_party_cd_key` INTEGER NOT NULL, `visible_only_when_installed` INTEGER NOT NULL, `visible_only_when_subscribed` INTEGER NOT NULL, `launch_eula_url` TEXT NOT NULL, `require_default_install_folder` INTEGER NOT NULL, `content_type` INTEGER NOT NULL, `install_dir` TEXT NOT NULL, `use_launch_cmd_line` INTEGER NOT NULL, `launch_without_workshop_updates` INTEGER NOT NULL, `use_mms` INTEGER NOT NULL, `install_script_signature` TEXT NOT NULL, `install_script_override` INTEGER NOT NULL, `config` TEXT NOT NULL, `ufs` TEXT NOT NULL, `workshop_mods` INTEGER NOT NULL DEFAULT 0, `enabled_workshop_item_ids` TEXT NOT NULL DEFAULT '', `workshop_download_pending` INTEGER NOT NULL DEFAULT 0, `is_vr_only` INTEGER NOT NULL DEFAULT 0, `is_vr_supported` INTEGER NOT NULL DEFAULT 0, `eulas` TEXT NOT NULL DEFAULT '[]', PRIMARY KEY(`id`))")
				// The composite key (appId, absPath) allows exactly one row per path per app. The
				// same path under two different appIds gives two separate rows. Each row keeps the
				// file's size and modification time next to the sha bytes, and all five columns
				// are required.
				connection.execSQL("CREATE TABLE IF NOT EXISTS `steam_file_hash_cache` (`appId` INTEGER NOT NULL, `absPath` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `mtimeMillis` INTEGER NOT NULL, `sha` BLOB NOT NULL, PRIMARY KEY(`appId`, `absPath`))")
				// Keyed by packageId. All sixteen columns are NOT NULL and none has a default, so
				// every insert must supply each value. app_ids and depot_ids hold their lists as
				// TEXT.
				connection.execSQL("CREATE TABLE IF NOT EXISTS `steam_license` (`packageId` INTEGER NOT NULL, `last_change_number` INTEGER NOT NULL, `time_created` INTEGER NOT NULL, `time_next_process` INTEGER NOT NULL, `minute_limit` INTEGER NOT NULL, `minutes_used` INTEGER NOT NULL, `payment_method` INTEGER NOT NULL, `license_flags` INTEGER NOT NULL, `purchase_code` TEXT NOT NULL, `license_type` INTEGER NOT NULL, `territory_code` INTEGER NOT NULL, `access_token` INTEGER NOT NULL, `owner_account_id` TEXT NOT NULL, `master_package_id` INTEGER NOT NULL, `app_ids` TEXT NOT NULL, `depot_ids` TEXT NOT NULL, PRIMARY KEY(`packageId`))")
				// Keyed by a TEXT id rather than an integer. Five columns carry defaults ('' for
				// the two extra image URLs, 0 for exclude and hidden, '[]' for installed_dlc_ids);
				// the rest must be supplied on insert.
				connection.execSQL("CREATE TABLE IF NOT EXISTS `gog_games` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `slug` TEXT NOT NULL, `download_size` INTEGER NOT NULL, `install_size` INTEGER NOT NULL, `is_installed` INTEGER NOT NULL, `install_path` TEXT NOT NULL, `image_url` TEXT NOT NULL, `icon_url` TEXT NOT NULL, `background_url` TEXT NOT NULL DEFAULT '', `vertical_cover_url` TEXT NOT NULL DEFAULT '', `description` TEXT NOT NULL, `release_date` TEXT NOT NULL, `developer` TEXT NOT NULL, `publisher` TEXT NOT NULL, `genres` TEXT NOT NULL, `languages` TEXT NOT NULL, `last_played` INTEGER NOT NULL, `play_time` INTEGER NOT NULL, `type` INTEGER NOT NULL, `exclude` INTEGER NOT NULL DEFAULT 0, `hidden` INTEGER NOT NULL DEFAULT 0, `installed_dlc_ids` TEXT NOT NULL DEFAULT '[]', PRIMARY KEY(`id`))")
				// The integer id is AUTOINCREMENT, so ids are not reused after deletes. No UNIQUE
				// constraint or index covers catalog_id or app_name, so the schema itself allows
				// two rows that share the same app_name.
				connection.execSQL("CREATE TABLE IF NOT EXISTS `epic_games` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `catalog_id` TEXT NOT NULL, `app_name` TEXT NOT NULL, `title` TEXT NOT NULL, `namespace` TEXT NOT NULL, `developer` TEXT NOT NULL, `publisher` TEXT NOT NULL, `is_installed` INTEGER NOT NULL, `install_path` TEXT NOT NULL, `platform` TEXT NOT NULL, `version` TEXT NOT NULL, `executable` TEXT NOT NULL, `install_size` INTEGER NOT NULL, `download_size` INTEGER NOT NULL, `art_cover` TEXT NOT NULL, `art_square` TEXT NOT NULL, `art_logo` TEXT NOT NULL, `art_portrait` TEXT NOT NULL, `can_run_offline` INTEGER NOT NULL, `requires_ot` INTEGER NOT NULL, `cloud_save_enabled` INTEGER NOT NULL, `save_folder` TEXT NOT NULL, `third_party_managed_app` TEXT NOT NULL, `is_ea_managed` INTEGER NOT NULL, `is_dlc` INTEGER NOT NULL, `base_game_app_name` TEXT NOT NULL, `description` TEXT NOT NULL, `release_date` TEXT NOT NULL, `genres` TEXT NOT NULL, `tags` TEXT NOT NULL, `last_played` INTEGER NOT NULL, `play_time` INTEGER NOT NULL, `type` INTEGER NOT NULL, `eos_catalog_item_id` TEXT NOT NULL, `eos_app_id` TEXT NOT NULL)")
				// app_id is an AUTOINCREMENT integer key, and most columns carry defaults, so an
				// insert needs only product_id, title, is_installed, install_path, art_url,
				// purchased_date and product_json. product_id has no UNIQUE constraint.
				connection.execSQL("CREATE TABLE IF NOT EXISTS `amazon_games` (`app_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `product_id` TEXT NOT NULL, `entitlement_id` TEXT NOT NULL DEFAULT '', `title` TEXT NOT NULL, `is_installed` INTEGER NOT NULL, `install_path` TEXT NOT NULL, `art_url` TEXT NOT NULL, `hero_url` TEXT NOT NULL DEFAULT '', `purchased_date` TEXT NOT NULL, `developer` TEXT NOT NULL DEFAULT '', `publisher` TEXT NOT NULL DEFAULT '', `release_date` TEXT NOT NULL DEFAULT '', `download_size` INTEGER NOT NULL DEFAULT 0, `install_size` INTEGER NOT NULL DEFAULT 0, `version_id` TEXT NOT NULL DEFAULT '', `product_sku` TEXT NOT NULL DEFAULT '', `last_played` INTEGER NOT NULL DEFAULT 0, `play_time_minutes` INTEGER NOT NULL DEFAULT 0, `product_json` TEXT NOT NULL)")
				// A plain, non-unique index that speeds lookups and sorts by product_id. Duplicate
				// product_id values remain allowed.
				connection.execSQL("CREATE INDEX IF NOT EXISTS `index_amazon_games_product_id` ON `amazon_games` (`product_id`)")
				// One row per appId. branch defaults to 'public', the same default that
				// app_info.branch uses.
				connection.execSQL("CREATE TABLE IF NOT EXISTS `downloading_app_info` (`appId` INTEGER NOT NULL, `dlcAppIds` TEXT NOT NULL, `branch` TEXT NOT NULL DEFAULT 'public', PRIMARY KEY(`appId`))")
				// The composite key (appId, branchName) allows one stored password per branch per
				// app. Inserting the same pair again fails unless the insert states how to resolve
				// the conflict.
				connection.execSQL("CREATE TABLE IF NOT EXISTS `steam_unlocked_branch` (`appId` INTEGER NOT NULL, `branchName` TEXT NOT NULL, `password` TEXT NOT NULL, PRIMARY KEY(`appId`, `branchName`))")
				// install_id is a TEXT key supplied by the caller, because SQLite does not
				// generate TEXT keys. The three nexus_* columns are the only nullable columns in
				// this table; every other column, including metadata_json and archive_sha256, must
				// be supplied on each insert.
				connection.execSQL("CREATE TABLE IF NOT EXISTS `mod_install` (`install_id` TEXT NOT NULL, `app_id` TEXT NOT NULL, `source` TEXT NOT NULL, `nexus_game_domain` TEXT, `nexus_mod_id` INTEGER, `nexus_file_id` INTEGER, `mod_name` TEXT NOT NULL, `file_name` TEXT NOT NULL, `version` TEXT NOT NULL, `size_bytes` INTEGER NOT NULL, `archive_path` TEXT NOT NULL, `extracted_path` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `status` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `downloaded_at` INTEGER NOT NULL, `metadata_json` TEXT NOT NULL, `archive_sha256` TEXT NOT NULL, PRIMARY KEY(`install_id`))")
				// Non-unique index for fetching all installs of one app_id.
				connection.execSQL("CREATE INDEX IF NOT EXISTS `index_mod_install_app_id` ON `mod_install` (`app_id`)")
				// Non-unique index on (app_id, source, archive_sha256). The same archive hash may
				// appear on several rows for one app and source; the index only makes such lookups
				// fast.
				connection.execSQL("CREATE INDEX IF NOT EXISTS `index_mod_install_app_id_source_archive_sha256` ON `mod_install` (`app_id`, `source`, `archive_sha256`)")
				// SQLite treats NULLs as distinct in a UNIQUE index, so uniqueness is enforced
				// only when all five values are non-null. Inserting ('a','s','d',5,7) twice fails
				// on the second insert, but two rows with the same app_id and source and a NULL
				// nexus_mod_id never conflict.
				connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_mod_install_app_id_source_nexus_game_domain_nexus_mod_id_nexus_file_id` ON `mod_install` (`app_id`, `source`, `nexus_game_domain`, `nexus_mod_id`, `nexus_file_id`)")
				// Keyed by a caller-supplied TEXT profile_id. active is a required integer with no
				// default.
				connection.execSQL("CREATE TABLE IF NOT EXISTS `mod_profile` (`profile_id` TEXT NOT NULL, `app_id` TEXT NOT NULL, `name` TEXT NOT NULL, `active` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`profile_id`))")
				// Non-unique index for listing the profiles of one app_id.
				connection.execSQL("CREATE INDEX IF NOT EXISTS `index_mod_profile_app_id` ON `mod_profile` (`app_id`)")
				// Profile names must be unique within one app but may repeat across apps. A second
				// ('1','Default') fails, while ('2','Default') is accepted.
				connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_mod_profile_app_id_name` ON `mod_profile` (`app_id`, `name`)")
				connection.execSQL("CREATE TABLE IF NOT EXISTS `mod_profile_install_state` (`profile_id` TEXT NOT NULL, `install_id` TEXT NOT NULL, `app_id` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `priority` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`profile_id`, `install_id`), FOREIGN KEY(`profile_id`) REFERENCES `mod_profile`(`profile_id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`install_id`) REFERENCES `mod_install`(`install_id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
				// Non-unique index for filtering state rows by app_id.
				connection.execSQL("CREATE INDEX IF NOT EXISTS `index_mod_profile_install_state_app_id` ON `mod_profile_install_state` (`app_id`)")
				// Indexes the child side of the install_id foreign key. A cascade delete from
				// mod_install can then find matching rows without scanning the whole table;
				// profile_id lookups already use the leading column of the primary key.
				connection.execSQL("CREATE INDEX IF NOT EXISTS `index_mod_profile_install_state_install_id` ON `mod_profile_install_state` (`install_id`)")
				// Covers lookups of one app's one profile, with rows already sorted by priority,
				// ascending in each column.
				connection.execSQL("CREATE INDEX IF NOT EXISTS `index_mod_profile_install_state_app_id_profile_id_priority` ON `mod_profile_install_state` (`app_id`, `profile_id`, `priority`)")
				// recipe_id is AUTOINCREMENT, so one install may own any number of recipes, each
				// with a fresh id. Deleting the mod_install row removes its recipes through the
				// cascade.
				connection.execSQL("CREATE TABLE IF NOT EXISTS `mod_placement_recipe` (`recipe_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `install_id` TEXT NOT NULL, `source_subpath` TEXT NOT NULL, `target_root` TEXT NOT NULL, `target_relative_path` TEXT NOT NULL, `target_file_name` TEXT NOT NULL, `mode` TEXT NOT NULL, `strip_prefix_segments` INTEGER NOT NULL, `include_source_directory` INTEGER NOT NULL, `enabled` INTEGER NOT NULL, FOREIGN KEY(`install_id`) REFERENCES `mod_install`(`install_id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
				// Indexes the install_id foreign-key column so fetching, or cascade-deleting, the
				// recipes of one install does not scan the table.
				connection.execSQL("CREATE INDEX IF NOT EXISTS `index_mod_placement_recipe_install_id` ON `mod_placement_recipe` (`install_id`)")
				// Each row records a target path and a backup path along with the hash, size and
				// mtime of both the original file and the installed file. The ON DELETE CASCADE
				// removes these rows as soon as their mod_install row is deleted.
				connection.execSQL("CREATE TABLE IF NOT EXISTS `mod_overwrite_manifest` (`manifest_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `install_id` TEXT NOT NULL, `target_path` TEXT NOT NULL, `backup_path` TEXT NOT NULL, `original_hash` TEXT NOT NULL, `original_size` INTEGER NOT NULL, `original_mtime` INTEGER NOT NULL, `installed_hash` TEXT NOT NULL, `installed_size` INTEGER NOT NULL, `installed_mtime` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, FOREIGN KEY(`install_id`) REFERENCES `mod_install`(`install_id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
				// Indexes the foreign-key column so that cascades and per-install queries stay
				// fast.
				connection.execSQL("CREATE INDEX IF NOT EXISTS `index_mod_overwrite_manifest_install_id` ON `mod_overwrite_manifest` (`install_id`)")
				// Non-unique index on target_path, so several rows, possibly from different
				// installs, may name the same path.
				connection.execSQL("CREATE INDEX IF NOT EXISTS `index_mod_overwrite_manifest_target_path` ON `mod_overwrite_manifest` (`target_path`)")
				// Room's own bookkeeping table. dropAllTables leaves it in place.
				connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
				// INSERT OR REPLACE always writes the single row with key 42, so rerunning
				// creation replaces the stored hash instead of adding rows. Room compares this
				// stored hash with the delegate's hashes on later opens.
				connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e5056516bf816d1427eb5602449a6bcf')")
			}

			// Room calls this for a destructive reset, before createAllTables. Indexes go away
			// with their tables, so only tables are dropped, and room_master_table is not among
			// them.
			public override fun dropAllTables(connection: SQLiteConnection) {
				connection.execSQL("DROP TABLE IF EXISTS `app_info`")
				connection.execSQL("DROP TABLE IF EXISTS `cached_license`")
				connection.execSQL("DROP TABLE IF EXISTS `app_change_numbers`")
				connection.execSQL("DROP TABLE IF EXISTS `encrypted_app_ticket`")
				connection.execSQL("DROP TABLE IF EXISTS `app_file_change_lists`")
				connection.execSQL("DROP TABLE IF EXISTS `library_play_history`")
				connection.execSQL("DROP TABLE IF EXISTS `steam_app`")
				connection.execSQL("DROP TABLE IF EXISTS `steam_file_hash_cache`")
				connection.execSQL("DROP TABLE IF EXISTS `steam_license`")
				connection.execSQL("DROP TABLE IF EXISTS `gog_games`")
				connection.execSQL("DROP TABLE IF EXISTS `epic_games`")
				connection.execSQL("DROP TABLE IF EXISTS `amazon_games`")
				connection.execSQL("DROP TABLE IF EXISTS `downloading_app_info`")
				connection.execSQL("DROP TABLE IF EXISTS `steam_unlocked_branch`")
				// mod_install is dropped before the three tables that reference it. With foreign
				// keys on, SQLite performs an implicit DELETE FROM before dropping a parent table,
				// and the ON DELETE CASCADE clauses empty the child rows instead of raising a
				// constraint error.
				connection.execSQL("DROP TABLE IF EXISTS `mod_install`")
				connection.execSQL("DROP TABLE IF EXISTS `mod_profile`")
				connection.execSQL("DROP TABLE IF EXISTS `mod_profile_install_state`")
				connection.execSQL("DROP TABLE IF EXISTS `mod_placement_recipe`")
				connection.execSQL("DROP TABLE IF EXISTS `mod_overwrite_manifest`")
			}

			// Nothing further is done once the tables exist.
			public override fun onCreate(connection: SQLiteConnection) {
			}

			// Runs every time a connection is opened, after creation or migration.
			public override fun onOpen(connection: SQLiteConnection) {
				connection.execSQL("PRAGMA foreign_keys = ON")
				// Prepares this connection for the invalidation tracker, so that writes to the
				// tracked tables reach observers.
				internalInitInvalidationTracker(connection)
			}

			// Runs before Room applies any migration step.
			public override fun onPreMigrate(connection: SQLiteConnection) {
				// Removes Room's FTS content-sync triggers so that migration steps can change
				// tables freely. None of the tables created here is an FTS table.
				dropFtsSyncTriggers(connection)
			}

			// No extra work after migrations; onValidateSchema performs the check that follows
			// them.
			public override fun onPostMigrate(connection: SQLiteConnection) {
			}

			// For each of the nineteen tables, in creation order, this builds the expected
			// TableInfo and compares it with TableInfo read from the live file. It returns false
			// at the first mismatch with an Expected/Found message and returns true only if all
			// nineteen match. The check covers column names, types, nullability, primary-key
			// positions, default text, foreign keys and indices, but not AUTOINCREMENT.
			public override fun onValidateSchema(connection: SQLiteConnection):
					RoomOpenDelegate.ValidationResult {
				// Expected columns for app_info. Entries are keyed by name, so the order in which
				// they are added does not matter for the comparison.
				val _columnsAppInfo: MutableMap<String, TableInfo.Column> = mutableMapOf()
				// primaryKeyPosition 1 marks the first, and here the only, key column. A value of
				// 0 means the column is not part of the key.
				_columnsAppInfo.put("id", TableInfo.Column(
						name = "id",
						type = "INTEGER",
						primaryKeyPosition = 1,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsAppInfo.put("is_downloaded", TableInfo.Column(
						name = "is_downloaded",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsAppInfo.put("downloaded_depots", TableInfo.Column(
						name = "downloaded_depots",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsAppInfo.put("dlc_depots", TableInfo.Column(
						name = "dlc_depots",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				// defaultValue holds the SQL text of the default, quotes included, so "'public'"
				// matches DEFAULT 'public' in createAllTables. Writing "public" without the quotes
				// would not match.
				_columnsAppInfo.put("branch", TableInfo.Column(
						name = "branch",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = "'public'",
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				// The numeric default is held as the text "0", not as a number.
				_columnsAppInfo.put("recovered_install_size_bytes", TableInfo.Column(
						name = "recovered_install_size_bytes",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = "0",
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				// "''" is an SQL empty-string literal, matching DEFAULT '' in createAllTables.
				_columnsAppInfo.put("custom_install_path", TableInfo.Column(
						name = "custom_install_path",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = "''",
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				// app_info has no foreign keys and no indices, so the live table is expected to
				// have none. An index added to this table by hand would count as a mismatch.
				val _foreignKeysAppInfo: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
				val _indicesAppInfo: MutableSet<TableInfo.Index> = mutableSetOf()
				val _infoAppInfo: TableInfo = TableInfo("app_info", _columnsAppInfo,
						_foreignKeysAppInfo, _indicesAppInfo)
				// Reads the table's actual columns, foreign keys and indices from the connection.
				val _existingAppInfo: TableInfo = TableInfo.read(connection, "app_info")
				// equals compares name, columns, foreign keys and indices as a whole. One
				// differing default or nullability flag is enough to reject the table.
				if (!_infoAppInfo.equals(_existingAppInfo)) {
					// Room turns a false result into an exception that carries this text, so
					// opening fails. The message shows the table, the entity class, and then the
					// expected and found descriptions for comparison.
					return RoomOpenDelegate.ValidationResult(false,
							"app_info(app.jalmetra.data.AppInfo).\n Expected:\n" + _infoAppInfo +
							"\n Found:\n" + _existingAppInfo)
				}
				// cached_license expects id as the integer key. AUTOINCREMENT is not part of
				// TableInfo, so a live table that lacks it would still pass this check.
				val _columnsCachedLicense: MutableMap<String, TableInfo.Column> = mutableMapOf()
				_columnsCachedLicense.put("id", TableInfo.Column(
						name = "id",
						type = "INTEGER",
						primaryKeyPosition = 1,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsCachedLicense.put("license_json", TableInfo.Column(
						name = "license_json",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				val _foreignKeysCachedLicense: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
				val _indicesCachedLicense: MutableSet<TableInfo.Index> = mutableSetOf()
				val _infoCachedLicense: TableInfo = TableInfo("cached_license", _columnsCachedLicense,
						_foreignKeysCachedLicense, _indicesCachedLicense)
				val _existingCachedLicense: TableInfo = TableInfo.read(connection, "cached_license")
				if (!_infoCachedLicense.equals(_existingCachedLicense)) {
					return RoomOpenDelegate.ValidationResult(false,
							"cached_license(app.jalmetra.data.CachedLicense).\n Expected:\n" +
							_infoCachedLicense + "\n Found:\n" + _existingCachedLicense)
				}
				// Both columns are expected as nullable (notNull = false), matching the CREATE
				// statement. A live table that declared them NOT NULL would fail the check.
				val _columnsAppChangeNumbers: MutableMap<String, TableInfo.Column> = mutableMapOf()
				_columnsAppChangeNumbers.put("appId", TableInfo.Column(
						name = "appId",
						type = "INTEGER",
						primaryKeyPosition = 1,
						notNull = false,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsAppChangeNumbers.put("changeNumber", TableInfo.Column(
						name = "changeNumber",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = false,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				val _foreignKeysAppChangeNumbers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
				val _indicesAppChangeNumbers: MutableSet<TableInfo.Index> = mutableSetOf()
				val _infoAppChangeNumbers: TableInfo = TableInfo("app_change_numbers",
						_columnsAppChangeNumbers, _foreignKeysAppChangeNumbers,
						_indicesAppChangeNumbers)
				val _existingAppChangeNumbers: TableInfo = TableInfo.read(connection,
						"app_change_numbers")
				// Any difference in app_change_numbers ends validation here; the tables after it
				// are not checked in that run.
				if (!_infoAppChangeNumbers.equals(_existingAppChangeNumbers)) {
					return RoomOpenDelegate.ValidationResult(false,
							"app_change_numbers(app.jalmetra.data.ChangeNumbers).\n Expected:\n" +
							_infoAppChangeNumbers + "\n Found:\n" + _existingAppChangeNumbers)
				}
				// Expects eight required columns with app_id as the only key column.
				val _columnsEncryptedAppTicket: MutableMap<String, TableInfo.Column> = mutableMapOf()
				_columnsEncryptedAppTicket.put("app_id", TableInfo.Column(
						name = "app_id",
						type = "INTEGER",
						primaryKeyPosition = 1,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEncryptedAppTicket.put("result", TableInfo.Column(
						name = "result",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEncryptedAppTicket.put("ticket_version_no", TableInfo.Column(
						name = "ticket_version_no",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEncryptedAppTicket.put("crc_encrypted_ticket", TableInfo.Column(
						name = "crc_encrypted_ticket",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEncryptedAppTicket.put("cb_encrypted_user_data", TableInfo.Column(
						name = "cb_encrypted_user_data",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEncryptedAppTicket.put("cb_encrypted_app_ownership_ticket", TableInfo.Column(
						name = "cb_encrypted_app_ownership_ticket",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				// The BLOB type must match exactly; a live column declared with another type would
				// be reported as a mismatch.
				_columnsEncryptedAppTicket.put("encrypted_ticket", TableInfo.Column(
						name = "encrypted_ticket",
						type = "BLOB",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEncryptedAppTicket.put("timestamp", TableInfo.Column(
						name = "timestamp",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				val _foreignKeysEncryptedAppTicket: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
				val _indicesEncryptedAppTicket: MutableSet<TableInfo.Index> = mutableSetOf()
				val _infoEncryptedAppTicket: TableInfo = TableInfo("encrypted_app_ticket",
						_columnsEncryptedAppTicket, _foreignKeysEncryptedAppTicket,
						_indicesEncryptedAppTicket)
				val _existingEncryptedAppTicket: TableInfo = TableInfo.read(connection,
						"encrypted_app_ticket")
				if (!_infoEncryptedAppTicket.equals(_existingEncryptedAppTicket)) {
					return RoomOpenDelegate.ValidationResult(false,
							"encrypted_app_ticket(app.jalmetra.data.EncryptedAppTicket).\n Expected:\n" +
							_infoEncryptedAppTicket + "\n Found:\n" + _existingEncryptedAppTicket)
				}
				// appId is again a nullable key column, while userFileInfo must be NOT NULL.
				val _columnsAppFileChangeLists: MutableMap<String, TableInfo.Column> = mutableMapOf()
				_columnsAppFileChangeLists.put("appId", TableInfo.Column(
						name = "appId",
						type = "INTEGER",
						primaryKeyPosition = 1,
						notNull = false,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsAppFileChangeLists.put("userFileInfo", TableInfo.Column(
						name = "userFileInfo",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				val _foreignKeysAppFileChangeLists: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
				val _indicesAppFileChangeLists: MutableSet<TableInfo.Index> = mutableSetOf()
				val _infoAppFileChangeLists: TableInfo = TableInfo("app_file_change_lists",
						_columnsAppFileChangeLists, _foreignKeysAppFileChangeLists,
						_indicesAppFileChangeLists)
				val _existingAppFileChangeLists: TableInfo = TableInfo.read(connection,
						"app_file_change_lists")
				if (!_infoAppFileChangeLists.equals(_existingAppFileChangeLists)) {
					return RoomOpenDelegate.ValidationResult(false,
							"app_file_change_lists(app.jalmetra.data.FileChangeLists).\n Expected:\n" +
							_infoAppFileChangeLists + "\n Found:\n" + _existingAppFileChangeLists)
				}
				// The TEXT key column of library_play_history, at primary-key position 1.
				val _columnsLibraryPlayHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
				_columnsLibraryPlayHistory.put("app_id", TableInfo.Column(
						name = "app_id",
						type = "TEXT",
						primaryKeyPosition = 1,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				// The expected default "0" must match the live table's DEFAULT 0.
				_columnsLibraryPlayHistory.put("last_played", TableInfo.Column(
						name = "last_played",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = "0",
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				val _foreignKeysLibraryPlayHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
				val _indicesLibraryPlayHistory: MutableSet<TableInfo.Index> = mutableSetOf()
				val _infoLibraryPlayHistory: TableInfo = TableInfo("library_play_history",
						_columnsLibraryPlayHistory, _foreignKeysLibraryPlayHistory,
						_indicesLibraryPlayHistory)
				val _existingLibraryPlayHistory: TableInfo = TableInfo.read(connection,
						"library_play_history")
				if (!_infoLibraryPlayHistory.equals(_existingLibraryPlayHistory)) {
					return RoomOpenDelegate.ValidationResult(false,
							"library_play_history(app.jalmetra.data.LibraryPlayHistory).\n Expected:\n" +
							_infoLibraryPlayHistory + "\n Found:\n" + _existingLibraryPlayHistory)
				}
				// steam_app's many columns are all checked by name. A column missing from this
				// map, or present in the live table but absent here, causes a mismatch.
				val _columnsSteamApp: MutableMap<String, TableInfo.Column> = mutableMapOf()
				_columnsSteamApp.put("id", TableInfo.Column(
						name = "id",
						type = "INTEGER",
						primaryKeyPosition = 1,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("package_id", TableInfo.Column(
						name = "package_id",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("owner_account_id", TableInfo.Column(
						name = "owner_account_id",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("license_flags", TableInfo.Column(
						name = "license_flags",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("received_pics", TableInfo.Column(
						name = "received_pics",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("last_change_number", TableInfo.Column(
						name = "last_change_number",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("ufs_parse_version", TableInfo.Column(
						name = "ufs_parse_version",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = "0",
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("depots", TableInfo.Column(
						name = "depots",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("branches", TableInfo.Column(
						name = "branches",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("name", TableInfo.Column(
						name = "name",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("type", TableInfo.Column(
						name = "type",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("os_list", TableInfo.Column(
						name = "os_list",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("release_state", TableInfo.Column(
						name = "release_state",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("release_date", TableInfo.Column(
						name = "release_date",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("metacritic_score", TableInfo.Column(
						name = "metacritic_score",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("metacritic_full_url", TableInfo.Column(
						name = "metacritic_full_url",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("logo_hash", TableInfo.Column(
						name = "logo_hash",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("logo_small_hash", TableInfo.Column(
						name = "logo_small_hash",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("icon_hash", TableInfo.Column(
						name = "icon_hash",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("client_icon_hash", TableInfo.Column(
						name = "client_icon_hash",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("client_tga_hash", TableInfo.Column(
						name = "client_tga_hash",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("small_capsule", TableInfo.Column(
						name = "small_capsule",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("header_image", TableInfo.Column(
						name = "header_image",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("library_assets", TableInfo.Column(
						name = "library_assets",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("primary_genre", TableInfo.Column(
						name = "primary_genre",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("review_score", TableInfo.Column(
						name = "review_score",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("review_percentage", TableInfo.Column(
						name = "review_percentage",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("controller_support", TableInfo.Column(
						name = "controller_support",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("demo_of_app_id", TableInfo.Column(
						name = "demo_of_app_id",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("developer", TableInfo.Column(
						name = "developer",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("publisher", TableInfo.Column(
						name = "publisher",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("homepage_url", TableInfo.Column(
						name = "homepage_url",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("game_manual_url", TableInfo.Column(
						name = "game_manual_url",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("load_all_before_launch", TableInfo.Column(
						name = "load_all_before_launch",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("dlc_app_ids", TableInfo.Column(
						name = "dlc_app_ids",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("is_free_app", TableInfo.Column(
						name = "is_free_app",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("dlc_for_app_id", TableInfo.Column(
						name = "dlc_for_app_id",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("must_own_app_to_purchase", TableInfo.Column(
						name = "must_own_app_to_purchase",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("dlc_available_on_store", TableInfo.Column(
						name = "dlc_available_on_store",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("optional_dlc", TableInfo.Column(
						name = "optional_dlc",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("game_dir", TableInfo.Column(
						name = "game_dir",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("install_script", TableInfo.Column(
						name = "install_script",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("no_servers", TableInfo.Column(
						name = "no_servers",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				// Stored under the bare name order. The quoting used in the SQL statement is not
				// part of the column name.
				_columnsSteamApp.put("order", TableInfo.Column(
						name = "order",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("primary_cache", TableInfo.Column(
						name = "primary_cache",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("valid_os_list", TableInfo.Column(
						name = "valid_os_list",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("third_party_cd_key", TableInfo.Column(
						name = "third_party_cd_key",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("visible_only_when_installed", TableInfo.Column(
						name = "visible_only_when_installed",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("visible_only_when_subscribed", TableInfo.Column(
						name = "visible_only_when_subscribed",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("launch_eula_url", TableInfo.Column(
						name = "launch_eula_url",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("require_default_install_folder", TableInfo.Column(
						name = "require_default_install_folder",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("content_type", TableInfo.Column(
						name = "content_type",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("install_dir", TableInfo.Column(
						name = "install_dir",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("use_launch_cmd_line", TableInfo.Column(
						name = "use_launch_cmd_line",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("launch_without_workshop_updates", TableInfo.Column(
						name = "launch_without_workshop_updates",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("use_mms", TableInfo.Column(
						name = "use_mms",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("install_script_signature", TableInfo.Column(
						name = "install_script_signature",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("install_script_override", TableInfo.Column(
						name = "install_script_override",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("config", TableInfo.Column(
						name = "config",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("ufs", TableInfo.Column(
						name = "ufs",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				// From here to eulas, the expected defaults ("0", "''", "'[]'") mirror the DEFAULT
				// clauses of steam_app, one for one.
				_columnsSteamApp.put("workshop_mods", TableInfo.Column(
						name = "workshop_mods",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = "0",
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("enabled_workshop_item_ids", TableInfo.Column(
						name = "enabled_workshop_item_ids",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = "''",
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("workshop_download_pending", TableInfo.Column(
						name = "workshop_download_pending",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = "0",
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("is_vr_only", TableInfo.Column(
						name = "is_vr_only",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = "0",
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("is_vr_supported", TableInfo.Column(
						name = "is_vr_supported",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = "0",
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamApp.put("eulas", TableInfo.Column(
						name = "eulas",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = "'[]'",
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				val _foreignKeysSteamApp: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
				val _indicesSteamApp: MutableSet<TableInfo.Index> = mutableSetOf()
				val _infoSteamApp: TableInfo = TableInfo("steam_app", _columnsSteamApp,
						_foreignKeysSteamApp, _indicesSteamApp)
				val _existingSteamApp: TableInfo = TableInfo.read(connection, "steam_app")
				// Stops at the first steam_app difference, before the hash-cache table is read.
				if (!_infoSteamApp.equals(_existingSteamApp)) {
					return RoomOpenDelegate.ValidationResult(false,
							"steam_app(app.jalmetra.data.SteamApp).\n Expected:\n" + _infoSteamApp +
							"\n Found:\n" + _existingSteamApp)
				}
				// The hash cache has a two-column key, expressed through the positions 1 and 2.
				val _columnsSteamFileHashCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
				_columnsSteamFileHashCache.put("appId", TableInfo.Column(
						name = "appId",
						type = "INTEGER",
						primaryKeyPosition = 1,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				// Position 2 means absPath is the second column of the composite key (appId,
				// absPath). Swapping the positions would describe a different key and fail
				// validation.
				_columnsSteamFileHashCache.put("absPath", TableInfo.Column(
						name = "absPath",
						type = "TEXT",
						primaryKeyPosition = 2,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamFileHashCache.put("sizeBytes", TableInfo.Column(
						name = "sizeBytes",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamFileHashCache.put("mtimeMillis", TableInfo.Column(
						name = "mtimeMillis",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamFileHashCache.put("sha", TableInfo.Column(
						name = "sha",
						type = "BLOB",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				val _foreignKeysSteamFileHashCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
				val _indicesSteamFileHashCache: MutableSet<TableInfo.Index> = mutableSetOf()
				val _infoSteamFileHashCache: TableInfo = TableInfo("steam_file_hash_cache",
						_columnsSteamFileHashCache, _foreignKeysSteamFileHashCache,
						_indicesSteamFileHashCache)
				val _existingSteamFileHashCache: TableInfo = TableInfo.read(connection,
						"steam_file_hash_cache")
				if (!_infoSteamFileHashCache.equals(_existingSteamFileHashCache)) {
					return RoomOpenDelegate.ValidationResult(false,
							"steam_file_hash_cache(app.jalmetra.data.SteamFileHashCache).\n Expected:\n" +
							_infoSteamFileHashCache + "\n Found:\n" + _existingSteamFileHashCache)
				}
				// All sixteen steam_license columns are expected with notNull true and no default.
				val _columnsSteamLicense: MutableMap<String, TableInfo.Column> = mutableMapOf()
				_columnsSteamLicense.put("packageId", TableInfo.Column(
						name = "packageId",
						type = "INTEGER",
						primaryKeyPosition = 1,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamLicense.put("last_change_number", TableInfo.Column(
						name = "last_change_number",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamLicense.put("time_created", TableInfo.Column(
						name = "time_created",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamLicense.put("time_next_process", TableInfo.Column(
						name = "time_next_process",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamLicense.put("minute_limit", TableInfo.Column(
						name = "minute_limit",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamLicense.put("minutes_used", TableInfo.Column(
						name = "minutes_used",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamLicense.put("payment_method", TableInfo.Column(
						name = "payment_method",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamLicense.put("license_flags", TableInfo.Column(
						name = "license_flags",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamLicense.put("purchase_code", TableInfo.Column(
						name = "purchase_code",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamLicense.put("license_type", TableInfo.Column(
						name = "license_type",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamLicense.put("territory_code", TableInfo.Column(
						name = "territory_code",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamLicense.put("access_token", TableInfo.Column(
						name = "access_token",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamLicense.put("owner_account_id", TableInfo.Column(
						name = "owner_account_id",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamLicense.put("master_package_id", TableInfo.Column(
						name = "master_package_id",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamLicense.put("app_ids", TableInfo.Column(
						name = "app_ids",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamLicense.put("depot_ids", TableInfo.Column(
						name = "depot_ids",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				val _foreignKeysSteamLicense: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
				val _indicesSteamLicense: MutableSet<TableInfo.Index> = mutableSetOf()
				val _infoSteamLicense: TableInfo = TableInfo("steam_license", _columnsSteamLicense,
						_foreignKeysSteamLicense, _indicesSteamLicense)
				val _existingSteamLicense: TableInfo = TableInfo.read(connection, "steam_license")
				if (!_infoSteamLicense.equals(_existingSteamLicense)) {
					return RoomOpenDelegate.ValidationResult(false,
							"steam_license(app.jalmetra.data.SteamLicense).\n Expected:\n" +
							_infoSteamLicense + "\n Found:\n" + _existingSteamLicense)
				}
				// gog_games is keyed by TEXT id and expects five defaulted columns.
				val _columnsGogGames: MutableMap<String, TableInfo.Column> = mutableMapOf()
				_columnsGogGames.put("id", TableInfo.Column(
						name = "id",
						type = "TEXT",
						primaryKeyPosition = 1,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsGogGames.put("title", TableInfo.Column(
						name = "title",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsGogGames.put("slug", TableInfo.Column(
						name = "slug",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsGogGames.put("download_size", TableInfo.Column(
						name = "download_size",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsGogGames.put("install_size", TableInfo.Column(
						name = "install_size",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsGogGames.put("is_installed", TableInfo.Column(
						name = "is_installed",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsGogGames.put("install_path", TableInfo.Column(
						name = "install_path",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsGogGames.put("image_url", TableInfo.Column(
						name = "image_url",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsGogGames.put("icon_url", TableInfo.Column(
						name = "icon_url",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				// The empty-string default must appear as "''" to match DEFAULT ''.
				_columnsGogGames.put("background_url", TableInfo.Column(
						name = "background_url",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = "''",
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsGogGames.put("vertical_cover_url", TableInfo.Column(
						name = "vertical_cover_url",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = "''",
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsGogGames.put("description", TableInfo.Column(
						name = "description",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsGogGames.put("release_date", TableInfo.Column(
						name = "release_date",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsGogGames.put("developer", TableInfo.Column(
						name = "developer",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsGogGames.put("publisher", TableInfo.Column(
						name = "publisher",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsGogGames.put("genres", TableInfo.Column(
						name = "genres",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsGogGames.put("languages", TableInfo.Column(
						name = "languages",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsGogGames.put("last_played", TableInfo.Column(
						name = "last_played",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsGogGames.put("play_time", TableInfo.Column(
						name = "play_time",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsGogGames.put("type", TableInfo.Column(
						name = "type",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsGogGames.put("exclude", TableInfo.Column(
						name = "exclude",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = "0",
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsGogGames.put("hidden", TableInfo.Column(
						name = "hidden",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = "0",
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				// The '[]' default is compared as the text "'[]'", quotes included.
				_columnsGogGames.put("installed_dlc_ids", TableInfo.Column(
						name = "installed_dlc_ids",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = "'[]'",
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				val _foreignKeysGogGames: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
				val _indicesGogGames: MutableSet<TableInfo.Index> = mutableSetOf()
				val _infoGogGames: TableInfo = TableInfo("gog_games", _columnsGogGames,
						_foreignKeysGogGames, _indicesGogGames)
				val _existingGogGames: TableInfo = TableInfo.read(connection, "gog_games")
				if (!_infoGogGames.equals(_existingGogGames)) {
					return RoomOpenDelegate.ValidationResult(false,
							"gog_games(app.jalmetra.data.GOGGame).\n Expected:\n" + _infoGogGames +
							"\n Found:\n" + _existingGogGames)
				}
				// epic_games expects no foreign keys and no indices, so nothing covers catalog_id
				// or app_name.
				val _columnsEpicGames: MutableMap<String, TableInfo.Column> = mutableMapOf()
				_columnsEpicGames.put("id", TableInfo.Column(
						name = "id",
						type = "INTEGER",
						primaryKeyPosition = 1,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEpicGames.put("catalog_id", TableInfo.Column(
						name = "catalog_id",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEpicGames.put("app_name", TableInfo.Column(
						name = "app_name",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEpicGames.put("title", TableInfo.Column(
						name = "title",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEpicGames.put("namespace", TableInfo.Column(
						name = "namespace",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEpicGames.put("developer", TableInfo.Column(
						name = "developer",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEpicGames.put("publisher", TableInfo.Column(
						name = "publisher",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEpicGames.put("is_installed", TableInfo.Column(
						name = "is_installed",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEpicGames.put("install_path", TableInfo.Column(
						name = "install_path",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEpicGames.put("platform", TableInfo.Column(
						name = "platform",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEpicGames.put("version", TableInfo.Column(
						name = "version",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEpicGames.put("executable", TableInfo.Column(
						name = "executable",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEpicGames.put("install_size", TableInfo.Column(
						name = "install_size",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEpicGames.put("download_size", TableInfo.Column(
						name = "download_size",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEpicGames.put("art_cover", TableInfo.Column(
						name = "art_cover",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEpicGames.put("art_square", TableInfo.Column(
						name = "art_square",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEpicGames.put("art_logo", TableInfo.Column(
						name = "art_logo",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEpicGames.put("art_portrait", TableInfo.Column(
						name = "art_portrait",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEpicGames.put("can_run_offline", TableInfo.Column(
						name = "can_run_offline",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEpicGames.put("requires_ot", TableInfo.Column(
						name = "requires_ot",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEpicGames.put("cloud_save_enabled", TableInfo.Column(
						name = "cloud_save_enabled",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEpicGames.put("save_folder", TableInfo.Column(
						name = "save_folder",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEpicGames.put("third_party_managed_app", TableInfo.Column(
						name = "third_party_managed_app",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEpicGames.put("is_ea_managed", TableInfo.Column(
						name = "is_ea_managed",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEpicGames.put("is_dlc", TableInfo.Column(
						name = "is_dlc",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEpicGames.put("base_game_app_name", TableInfo.Column(
						name = "base_game_app_name",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEpicGames.put("description", TableInfo.Column(
						name = "description",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEpicGames.put("release_date", TableInfo.Column(
						name = "release_date",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEpicGames.put("genres", TableInfo.Column(
						name = "genres",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEpicGames.put("tags", TableInfo.Column(
						name = "tags",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEpicGames.put("last_played", TableInfo.Column(
						name = "last_played",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEpicGames.put("play_time", TableInfo.Column(
						name = "play_time",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEpicGames.put("type", TableInfo.Column(
						name = "type",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEpicGames.put("eos_catalog_item_id", TableInfo.Column(
						name = "eos_catalog_item_id",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsEpicGames.put("eos_app_id", TableInfo.Column(
						name = "eos_app_id",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				val _foreignKeysEpicGames: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
				val _indicesEpicGames: MutableSet<TableInfo.Index> = mutableSetOf()
				val _infoEpicGames: TableInfo = TableInfo("epic_games", _columnsEpicGames,
						_foreignKeysEpicGames, _indicesEpicGames)
				val _existingEpicGames: TableInfo = TableInfo.read(connection, "epic_games")
				if (!_infoEpicGames.equals(_existingEpicGames)) {
					return RoomOpenDelegate.ValidationResult(false,
							"epic_games(app.jalmetra.data.EpicGame).\n Expected:\n" + _infoEpicGames +
							"\n Found:\n" + _existingEpicGames)
				}
				// amazon_games is the only table before the mod tables whose expected state
				// includes an index.
				val _columnsAmazonGames: MutableMap<String, TableInfo.Column> = mutableMapOf()
				_columnsAmazonGames.put("app_id", TableInfo.Column(
						name = "app_id",
						type = "INTEGER",
						primaryKeyPosition = 1,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsAmazonGames.put("product_id", TableInfo.Column(
						name = "product_id",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsAmazonGames.put("entitlement_id", TableInfo.Column(
						name = "entitlement_id",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = "''",
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsAmazonGames.put("title", TableInfo.Column(
						name = "title",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsAmazonGames.put("is_installed", TableInfo.Column(
						name = "is_installed",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsAmazonGames.put("install_path", TableInfo.Column(
						name = "install_path",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsAmazonGames.put("art_url", TableInfo.Column(
						name = "art_url",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsAmazonGames.put("hero_url", TableInfo.Column(
						name = "hero_url",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = "''",
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsAmazonGames.put("purchased_date", TableInfo.Column(
						name = "purchased_date",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsAmazonGames.put("developer", TableInfo.Column(
						name = "developer",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = "''",
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsAmazonGames.put("publisher", TableInfo.Column(
						name = "publisher",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = "''",
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsAmazonGames.put("release_date", TableInfo.Column(
						name = "release_date",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = "''",
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsAmazonGames.put("download_size", TableInfo.Column(
						name = "download_size",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = "0",
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsAmazonGames.put("install_size", TableInfo.Column(
						name = "install_size",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = "0",
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsAmazonGames.put("version_id", TableInfo.Column(
						name = "version_id",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = "''",
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsAmazonGames.put("product_sku", TableInfo.Column(
						name = "product_sku",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = "''",
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsAmazonGames.put("last_played", TableInfo.Column(
						name = "last_played",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = "0",
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsAmazonGames.put("play_time_minutes", TableInfo.Column(
						name = "play_time_minutes",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = "0",
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsAmazonGames.put("product_json", TableInfo.Column(
						name = "product_json",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				val _foreignKeysAmazonGames: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
				val _indicesAmazonGames: MutableSet<TableInfo.Index> = mutableSetOf()
				// false marks the index as non-unique; the column list and the "ASC" order list
				// must line up with the CREATE INDEX statement on product_id.
				_indicesAmazonGames.add(TableInfo.Index("index_amazon_games_product_id", false,
						listOf("product_id"), listOf("ASC")))
				val _infoAmazonGames: TableInfo = TableInfo("amazon_games", _columnsAmazonGames,
						_foreignKeysAmazonGames, _indicesAmazonGames)
				val _existingAmazonGames: TableInfo = TableInfo.read(connection, "amazon_games")
				if (!_infoAmazonGames.equals(_existingAmazonGames)) {
					return RoomOpenDelegate.ValidationResult(false,
							"amazon_games(app.jalmetra.data.AmazonGame).\n Expected:\n" +
							_infoAmazonGames + "\n Found:\n" + _existingAmazonGames)
				}
				// downloading_app_info expects the 'public' default on branch, matching app_info.
				val _columnsDownloadingAppInfo: MutableMap<String, TableInfo.Column> = mutableMapOf()
				_columnsDownloadingAppInfo.put("appId", TableInfo.Column(
						name = "appId",
						type = "INTEGER",
						primaryKeyPosition = 1,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsDownloadingAppInfo.put("dlcAppIds", TableInfo.Column(
						name = "dlcAppIds",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsDownloadingAppInfo.put("branch", TableInfo.Column(
						name = "branch",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = "'public'",
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				val _foreignKeysDownloadingAppInfo: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
				val _indicesDownloadingAppInfo: MutableSet<TableInfo.Index> = mutableSetOf()
				val _infoDownloadingAppInfo: TableInfo = TableInfo("downloading_app_info",
						_columnsDownloadingAppInfo, _foreignKeysDownloadingAppInfo,
						_indicesDownloadingAppInfo)
				val _existingDownloadingAppInfo: TableInfo = TableInfo.read(connection,
						"downloading_app_info")
				if (!_infoDownloadingAppInfo.equals(_existingDownloadingAppInfo)) {
					return RoomOpenDelegate.ValidationResult(false,
							"downloading_app_info(app.jalmetra.data.DownloadingAppInfo).\n Expected:\n" +
							_infoDownloadingAppInfo + "\n Found:\n" + _existingDownloadingAppInfo)
				}
				// steam_unlocked_branch uses the composite key (appId, branchName), at positions 1
				// and 2.
				val _columnsSteamUnlockedBranch: MutableMap<String, TableInfo.Column> = mutableMapOf()
				_columnsSteamUnlockedBranch.put("appId", TableInfo.Column(
						name = "appId",
						type = "INTEGER",
						primaryKeyPosition = 1,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamUnlockedBranch.put("branchName", TableInfo.Column(
						name = "branchName",
						type = "TEXT",
						primaryKeyPosition = 2,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsSteamUnlockedBranch.put("password", TableInfo.Column(
						name = "password",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				val _foreignKeysSteamUnlockedBranch: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
				val _indicesSteamUnlockedBranch: MutableSet<TableInfo.Index> = mutableSetOf()
				val _infoSteamUnlockedBranch: TableInfo = TableInfo("steam_unlocked_branch",
						_columnsSteamUnlockedBranch, _foreignKeysSteamUnlockedBranch,
						_indicesSteamUnlockedBranch)
				val _existingSteamUnlockedBranch: TableInfo = TableInfo.read(connection,
						"steam_unlocked_branch")
				if (!_infoSteamUnlockedBranch.equals(_existingSteamUnlockedBranch)) {
					return RoomOpenDelegate.ValidationResult(false,
							"steam_unlocked_branch(app.jalmetra.data.SteamUnlockedBranch).\n Expected:\n" +
							_infoSteamUnlockedBranch + "\n Found:\n" + _existingSteamUnlockedBranch)
				}
				// mod_install's expected state has no foreign keys of its own; the three mod
				// tables reference it instead.
				val _columnsModInstall: MutableMap<String, TableInfo.Column> = mutableMapOf()
				_columnsModInstall.put("install_id", TableInfo.Column(
						name = "install_id",
						type = "TEXT",
						primaryKeyPosition = 1,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModInstall.put("app_id", TableInfo.Column(
						name = "app_id",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModInstall.put("source", TableInfo.Column(
						name = "source",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				// The three nexus_* columns are expected nullable. Making them NOT NULL in the
				// live table would fail here, even though the unique index would then treat them
				// differently.
				_columnsModInstall.put("nexus_game_domain", TableInfo.Column(
						name = "nexus_game_domain",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = false,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModInstall.put("nexus_mod_id", TableInfo.Column(
						name = "nexus_mod_id",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = false,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModInstall.put("nexus_file_id", TableInfo.Column(
						name = "nexus_file_id",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = false,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModInstall.put("mod_name", TableInfo.Column(
						name = "mod_name",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModInstall.put("file_name", TableInfo.Column(
						name = "file_name",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModInstall.put("version", TableInfo.Column(
						name = "version",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModInstall.put("size_bytes", TableInfo.Column(
						name = "size_bytes",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModInstall.put("archive_path", TableInfo.Column(
						name = "archive_path",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModInstall.put("extracted_path", TableInfo.Column(
						name = "extracted_path",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModInstall.put("enabled", TableInfo.Column(
						name = "enabled",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModInstall.put("status", TableInfo.Column(
						name = "status",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModInstall.put("created_at", TableInfo.Column(
						name = "created_at",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModInstall.put("updated_at", TableInfo.Column(
						name = "updated_at",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModInstall.put("downloaded_at", TableInfo.Column(
						name = "downloaded_at",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModInstall.put("metadata_json", TableInfo.Column(
						name = "metadata_json",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModInstall.put("archive_sha256", TableInfo.Column(
						name = "archive_sha256",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				val _foreignKeysModInstall: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
				val _indicesModInstall: MutableSet<TableInfo.Index> = mutableSetOf()
				// Each Index records its name, whether it is unique, its columns and their sort
				// order. All three must match the CREATE INDEX statements by name as well as by
				// shape.
				_indicesModInstall.add(TableInfo.Index("index_mod_install_app_id", false,
						listOf("app_id"), listOf("ASC")))
				_indicesModInstall.add(TableInfo.Index("index_mod_install_app_id_source_archive_sha256",
						false, listOf("app_id", "source", "archive_sha256"),
						listOf("ASC", "ASC", "ASC")))
				// true marks the only unique index on mod_install. Its five columns must appear in
				// this exact order.
				_indicesModInstall.add(TableInfo.Index("index_mod_install_app_id_source_nexus_game_domain_nexus_mod_id_nexus_file_id",
						true, listOf("app_id", "source", "nexus_game_domain",
						"nexus_mod_id", "nexus_file_id"), listOf("ASC", "ASC", "ASC", "ASC",
						"ASC")))
				val _infoModInstall: TableInfo = TableInfo("mod_install", _columnsModInstall,
						_foreignKeysModInstall, _indicesModInstall)
				val _existingModInstall: TableInfo = TableInfo.read(connection, "mod_install")
				if (!_infoModInstall.equals(_existingModInstall)) {
					return RoomOpenDelegate.ValidationResult(false,
							"mod_install(app.jalmetra.data.ModInstall).\n Expected:\n" +
							_infoModInstall + "\n Found:\n" + _existingModInstall)
				}
				// mod_profile expects two indices, one of them unique.
				val _columnsModProfile: MutableMap<String, TableInfo.Column> = mutableMapOf()
				_columnsModProfile.put("profile_id", TableInfo.Column(
						name = "profile_id",
						type = "TEXT",
						primaryKeyPosition = 1,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModProfile.put("app_id", TableInfo.Column(
						name = "app_id",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModProfile.put("name", TableInfo.Column(
						name = "name",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModProfile.put("active", TableInfo.Column(
						name = "active",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModProfile.put("created_at", TableInfo.Column(
						name = "created_at",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModProfile.put("updated_at", TableInfo.Column(
						name = "updated_at",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				val _foreignKeysModProfile: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
				val _indicesModProfile: MutableSet<TableInfo.Index> = mutableSetOf()
				_indicesModProfile.add(TableInfo.Index("index_mod_profile_app_id", false,
						listOf("app_id"), listOf("ASC")))
				// Unique on (app_id, name), matching the CREATE UNIQUE INDEX on mod_profile.
				_indicesModProfile.add(TableInfo.Index("index_mod_profile_app_id_name", true,
						listOf("app_id", "name"), listOf("ASC", "ASC")))
				val _infoModProfile: TableInfo = TableInfo("mod_profile", _columnsModProfile,
						_foreignKeysModProfile, _indicesModProfile)
				val _existingModProfile: TableInfo = TableInfo.read(connection, "mod_profile")
				if (!_infoModProfile.equals(_existingModProfile)) {
					return RoomOpenDelegate.ValidationResult(false,
							"mod_profile(app.jalmetra.data.ModProfile).\n Expected:\n" +
							_infoModProfile + "\n Found:\n" + _existingModProfile)
				}
				// The expected state for mod_profile_install_state carries two foreign keys and
				// three indices.
				val _columnsModProfileInstallState: MutableMap<String, TableInfo.Column> = mutableMapOf()
				_columnsModProfileInstallState.put("profile_id", TableInfo.Column(
						name = "profile_id",
						type = "TEXT",
						primaryKeyPosition = 1,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModProfileInstallState.put("install_id", TableInfo.Column(
						name = "install_id",
						type = "TEXT",
						primaryKeyPosition = 2,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModProfileInstallState.put("app_id", TableInfo.Column(
						name = "app_id",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModProfileInstallState.put("enabled", TableInfo.Column(
						name = "enabled",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModProfileInstallState.put("priority", TableInfo.Column(
						name = "priority",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModProfileInstallState.put("updated_at", TableInfo.Column(
						name = "updated_at",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				val _foreignKeysModProfileInstallState: MutableSet<TableInfo.ForeignKey> =
						mutableSetOf()
				// The arguments are the referenced table, the ON DELETE action, the ON UPDATE
				// action, the child columns and the parent columns. Here a deleted profile
				// cascades, and an updated profile_id takes no action.
				_foreignKeysModProfileInstallState.add(TableInfo.ForeignKey("mod_profile", "CASCADE",
						"NO ACTION", listOf("profile_id"), listOf("profile_id")))
				// The second parent of each state row; deleting a mod_install row removes its
				// state rows in every profile.
				_foreignKeysModProfileInstallState.add(TableInfo.ForeignKey("mod_install", "CASCADE",
						"NO ACTION", listOf("install_id"), listOf("install_id")))
				// The composite primary key is not listed as an index, because only CREATE INDEX
				// indices are compared.
				val _indicesModProfileInstallState: MutableSet<TableInfo.Index> = mutableSetOf()
				_indicesModProfileInstallState.add(TableInfo.Index(
						"index_mod_profile_install_state_app_id", false, listOf("app_id"),
						listOf("ASC")))
				_indicesModProfileInstallState.add(TableInfo.Index(
						"index_mod_profile_install_state_install_id", false, listOf("install_id"),
						listOf("ASC")))
				_indicesModProfileInstallState.add(TableInfo.Index(
						"index_mod_profile_install_state_app_id_profile_id_priority", false,
						listOf("app_id", "profile_id", "priority"), listOf("ASC", "ASC", "ASC")))
				val _infoModProfileInstallState: TableInfo = TableInfo("mod_profile_install_state",
						_columnsModProfileInstallState, _foreignKeysModProfileInstallState,
						_indicesModProfileInstallState)
				val _existingModProfileInstallState: TableInfo = TableInfo.read(connection,
						"mod_profile_install_state")
				if (!_infoModProfileInstallState.equals(_existingModProfileInstallState)) {
					return RoomOpenDelegate.ValidationResult(false,
							"mod_profile_install_state(app.jalmetra.data.ModProfileInstallState).\n Expected:\n" +
							_infoModProfileInstallState + "\n Found:\n" + _existingModProfileInstallState)
				}
				// recipe_id is the single integer key. As elsewhere, AUTOINCREMENT is not
				// compared.
				val _columnsModPlacementRecipe: MutableMap<String, TableInfo.Column> = mutableMapOf()
				_columnsModPlacementRecipe.put("recipe_id", TableInfo.Column(
						name = "recipe_id",
						type = "INTEGER",
						primaryKeyPosition = 1,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModPlacementRecipe.put("install_id", TableInfo.Column(
						name = "install_id",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModPlacementRecipe.put("source_subpath", TableInfo.Column(
						name = "source_subpath",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModPlacementRecipe.put("target_root", TableInfo.Column(
						name = "target_root",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModPlacementRecipe.put("target_relative_path", TableInfo.Column(
						name = "target_relative_path",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModPlacementRecipe.put("target_file_name", TableInfo.Column(
						name = "target_file_name",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModPlacementRecipe.put("mode", TableInfo.Column(
						name = "mode",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModPlacementRecipe.put("strip_prefix_segments", TableInfo.Column(
						name = "strip_prefix_segments",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModPlacementRecipe.put("include_source_directory", TableInfo.Column(
						name = "include_source_directory",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModPlacementRecipe.put("enabled", TableInfo.Column(
						name = "enabled",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				val _foreignKeysModPlacementRecipe: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
				// The cascade from mod_install must be present in the live table, or validation
				// fails even if the columns match.
				_foreignKeysModPlacementRecipe.add(TableInfo.ForeignKey("mod_install", "CASCADE",
						"NO ACTION", listOf("install_id"), listOf("install_id")))
				val _indicesModPlacementRecipe: MutableSet<TableInfo.Index> = mutableSetOf()
				_indicesModPlacementRecipe.add(TableInfo.Index(
						"index_mod_placement_recipe_install_id", false, listOf("install_id"),
						listOf("ASC")))
				val _infoModPlacementRecipe: TableInfo = TableInfo("mod_placement_recipe",
						_columnsModPlacementRecipe, _foreignKeysModPlacementRecipe,
						_indicesModPlacementRecipe)
				val _existingModPlacementRecipe: TableInfo = TableInfo.read(connection,
						"mod_placement_recipe")
				if (!_infoModPlacementRecipe.equals(_existingModPlacementRecipe)) {
					return RoomOpenDelegate.ValidationResult(false,
							"mod_placement_recipe(app.jalmetra.data.ModPlacementRecipe).\n Expected:\n" +
							_infoModPlacementRecipe + "\n Found:\n" + _existingModPlacementRecipe)
				}
				// mod_overwrite_manifest expects eleven required columns, one foreign key and two
				// indices.
				val _columnsModOverwriteManifest: MutableMap<String, TableInfo.Column> = mutableMapOf()
				_columnsModOverwriteManifest.put("manifest_id", TableInfo.Column(
						name = "manifest_id",
						type = "INTEGER",
						primaryKeyPosition = 1,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModOverwriteManifest.put("install_id", TableInfo.Column(
						name = "install_id",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModOverwriteManifest.put("target_path", TableInfo.Column(
						name = "target_path",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModOverwriteManifest.put("backup_path", TableInfo.Column(
						name = "backup_path",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModOverwriteManifest.put("original_hash", TableInfo.Column(
						name = "original_hash",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModOverwriteManifest.put("original_size", TableInfo.Column(
						name = "original_size",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModOverwriteManifest.put("original_mtime", TableInfo.Column(
						name = "original_mtime",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModOverwriteManifest.put("installed_hash", TableInfo.Column(
						name = "installed_hash",
						type = "TEXT",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModOverwriteManifest.put("installed_size", TableInfo.Column(
						name = "installed_size",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModOverwriteManifest.put("installed_mtime", TableInfo.Column(
						name = "installed_mtime",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				_columnsModOverwriteManifest.put("timestamp", TableInfo.Column(
						name = "timestamp",
						type = "INTEGER",
						primaryKeyPosition = 0,
						notNull = true,
						defaultValue = null,
						createdFrom = TableInfo.CREATED_FROM_ENTITY
						))
				val _foreignKeysModOverwriteManifest: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
				// Same cascade rule as for recipes: manifest rows depend on their mod_install row.
				_foreignKeysModOverwriteManifest.add(TableInfo.ForeignKey("mod_install", "CASCADE",
						"NO ACTION", listOf("install_id"), listOf("install_id")))
				val _indicesModOverwriteManifest: MutableSet<TableInfo.Index> = mutableSetOf()
				_indicesModOverwriteManifest.add(TableInfo.Index("index_mod_overwrite_manifest_install_id",
						false, listOf("install_id"), listOf("ASC")))
				// The target_path index is non-unique, so several manifest rows may name one path.
				_indicesModOverwriteManifest.add(TableInfo.Index("index_mod_overwrite_manifest_target_path",
						false, listOf("target_path"), listOf("ASC")))
				val _infoModOverwriteManifest: TableInfo = TableInfo("mod_overwrite_manifest",
						_columnsModOverwriteManifest, _foreignKeysModOverwriteManifest,
						_indicesModOverwriteManifest)
				val _existingModOverwriteManifest: TableInfo = TableInfo.read(connection,
						"mod_overwrite_manifest")
				if (!_infoModOverwriteManifest.equals(_existingModOverwriteManifest)) {
					return RoomOpenDelegate.ValidationResult(false,
							"mod_overwrite_manifest(app.jalmetra.data.ModOverwriteManifest).\n Expected:\n" +
							_infoModOverwriteManifest + "\n Found:\n" + _existingModOverwriteManifest)
				}
				// Reached only after all nineteen tables matched.
				return RoomOpenDelegate.ValidationResult(true, null)
			}
		}
		return _openDelegate
	}

	/**
	 * Room uses the tracker to learn which tables a write touched and to notify observers of
	 * queries on those tables.
	 */
	protected override fun createInvalidationTracker(): InvalidationTracker {
		// Empty because no table here is an FTS table with shadow content tables.
		val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
		// Empty because the schema defines no views.
		val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
		// Only tables named here are watched. A table left out of this list would change without
		// notifying observers of queries that read it.
		return InvalidationTracker(this, _shadowTablesMap, _viewTables, "app_info", "cached_license",
				"app_change_numbers", "encrypted_app_ticket", "app_file_change_lists",
				"library_play_history", "steam_app", "steam_file_hash_cache", "steam_license",
				"gog_games", "epic_games", "amazon_games", "downloading_app_info",
				"steam_unlocked_branch", "mod_install", "mod_profile", "mod_profile_install_state",
				"mod_placement_recipe", "mod_overwrite_manifest")
	}

	/**
	 * Deletes all rows of the nineteen tables but keeps the tables, their indices and
	 * room_master_table.
	 */
	public override fun clearAllTables() {
		// true tells Room the schema has foreign keys, so it relaxes their checks while clearing
		// and the order of the names cannot cause a violation between parent and child mod tables.
		super.performClear(true, "app_info", "cached_license", "app_change_numbers",
				"encrypted_app_ticket", "app_file_change_lists", "library_play_history", "steam_app",
				"steam_file_hash_cache", "steam_license", "gog_games", "epic_games", "amazon_games",
				"downloading_app_info", "steam_unlocked_branch", "mod_install", "mod_profile",
				"mod_profile_install_state", "mod_placement_recipe", "mod_overwrite_manifest")
	}

	/**
	 * Room reads this map to learn which converter classes each DAO implementation requires, keyed
	 * by the DAO interface.
	 */
	protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
		val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
		// Each entry pairs a DAO interface with the list its implementation reports. Every DAO
		// exposed by this class has an entry, even when its list might be empty.
		_typeConvertersMap.put(SteamLicenseDao::class, SteamLicenseDao_Impl.getRequiredConverters())
		_typeConvertersMap.put(SteamAppDao::class, SteamAppDao_Impl.getRequiredConverters())
		_typeConvertersMap.put(SteamFileHashCacheDao::class, SteamFileHashCacheDao_Impl.getRequiredConverters())
		_typeConvertersMap.put(ChangeNumbersDao::class, ChangeNumbersDao_Impl.getRequiredConverters())
		_typeConvertersMap.put(FileChangeListsDao::class,
				FileChangeListsDao_Impl.getRequiredConverters())
		_typeConvertersMap.put(LibraryPlayHistoryDao::class,
				LibraryPlayHistoryDao_Impl.getRequiredConverters())
		_typeConvertersMap.put(AppInfoDao::class, AppInfoDao_Impl.getRequiredConverters())
		_typeConvertersMap.put(CachedLicenseDao::class, CachedLicenseDao_Impl.getRequiredConverters())
		_typeConvertersMap.put(EncryptedAppTicketDao::class,
				EncryptedAppTicketDao_Impl.getRequiredConverters())
		_typeConvertersMap.put(GOGGameDao::class, GOGGameDao_Impl.getRequiredConverters())
		_typeConvertersMap.put(EpicGameDao::class, EpicGameDao_Impl.getRequiredConverters())
		_typeConvertersMap.put(AmazonGameDao::class, AmazonGameDao_Impl.getRequiredConverters())
		_typeConvertersMap.put(DownloadingAppInfoDao::class,
				DownloadingAppInfoDao_Impl.getRequiredConverters())
		_typeConvertersMap.put(SteamUnlockedBranchDao::class,
				SteamUnlockedBranchDao_Impl.getRequiredConverters())
		// The fifteenth and last entry, which covers modDao().
		_typeConvertersMap.put(ModDao::class, ModDao_Impl.getRequiredConverters())
		return _typeConvertersMap
	}

	/**
	 * Returns an empty set, so Room needs no AutoMigrationSpec instance from the builder.
	 */
	public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
		val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
		return _autoMigrationSpecsSet
	}

	public override
			/**
			 * Lists the automatic migrations Room adds to any migrations given to the builder. The
			 * spec map goes unused here because no step needs a spec.
			 */
			fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
			List<Migration> {
		// Room looks each step up by its start and end versions, so the order in which they are
		// added does not matter.
		val _autoMigrations: MutableList<Migration> = mutableListOf()
		// Each class name gives the versions it migrates between; this one takes a file from
		// version 8 to version 9.
		_autoMigrations.add(PluviaDatabase_AutoMigration_8_9_Impl())
		_autoMigrations.add(PluviaDatabase_AutoMigration_9_10_Impl())
		_autoMigrations.add(PluviaDatabase_AutoMigration_10_11_Impl())
		_autoMigrations.add(PluviaDatabase_AutoMigration_11_12_Impl())
		_autoMigrations.add(PluviaDatabase_AutoMigration_12_13_Impl())
		_autoMigrations.add(PluviaDatabase_AutoMigration_13_14_Impl())
		_autoMigrations.add(PluviaDatabase_AutoMigration_14_15_Impl())
		_autoMigrations.add(PluviaDatabase_AutoMigration_15_16_Impl())
		// The steps jump here: after 15 to 16 comes 17 to 18. A file at version 16 needs some
		// other migration to reach 17 before this chain can continue.
		_autoMigrations.add(PluviaDatabase_AutoMigration_17_18_Impl())
		_autoMigrations.add(PluviaDatabase_AutoMigration_18_19_Impl())
		_autoMigrations.add(PluviaDatabase_AutoMigration_19_20_Impl())
		_autoMigrations.add(PluviaDatabase_AutoMigration_20_21_Impl())
		_autoMigrations.add(PluviaDatabase_AutoMigration_21_22_Impl())
		_autoMigrations.add(PluviaDatabase_AutoMigration_22_23_Impl())
		// Again not contiguous: 22 to 23 is followed by 25 to 26, then 27 to 28.
		_autoMigrations.add(PluviaDatabase_AutoMigration_25_26_Impl())
		_autoMigrations.add(PluviaDatabase_AutoMigration_27_28_Impl())
		// The final step ends at version 30, the version given to the open delegate.
		_autoMigrations.add(PluviaDatabase_AutoMigration_29_30_Impl())
		return _autoMigrations
	}

	/**
	 * Each accessor returns the lazy value, so the first call builds the implementation and every
	 * later call returns the same object.
	 */
	public override fun steamLicenseDao(): SteamLicenseDao = _steamLicenseDao.value

	public override fun steamAppDao(): SteamAppDao = _steamAppDao.value

	public override fun steamFileHashCacheDao(): SteamFileHashCacheDao = _steamFileHashCacheDao.value

	/**
	 * The accessor is named appChangeNumbersDao but reads _changeNumbersDao.
	 */
	public override fun appChangeNumbersDao(): ChangeNumbersDao = _changeNumbersDao.value

	/**
	 * The accessor is named appFileChangeListsDao but reads _fileChangeListsDao.
	 */
	public override fun appFileChangeListsDao(): FileChangeListsDao = _fileChangeListsDao.value

	public override fun libraryPlayHistoryDao(): LibraryPlayHistoryDao = _libraryPlayHistoryDao.value

	public override fun appInfoDao(): AppInfoDao = _appInfoDao.value

	public override fun cachedLicenseDao(): CachedLicenseDao = _cachedLicenseDao.value

	public override fun encryptedAppTicketDao(): EncryptedAppTicketDao = _encryptedAppTicketDao.value

	/**
	 * Returns the instance held in _gOGGameDao.
	 */
	public override fun gogGameDao(): GOGGameDao = _gOGGameDao.value

	public override fun epicGameDao(): EpicGameDao = _epicGameDao.value

	public override fun amazonGameDao(): AmazonGameDao = _amazonGameDao.value

	public override fun downloadingAppInfoDao(): DownloadingAppInfoDao = _downloadingAppInfoDao.value

	public override fun steamUnlockedBranchDao(): SteamUnlockedBranchDao = _steamUnlockedBranchDao.value

	/**
	 * A single ModDao serves callers of all five mod tables' data through this accessor.
	 */
	public override fun modDao(): ModDao = _modDao.value
}
