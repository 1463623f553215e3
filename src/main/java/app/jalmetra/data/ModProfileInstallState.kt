/*
 * Links profiles to mod installs: the composite key allows one row per install per profile.
 * Deleting either side deletes the row by cascade.
 */
package app.jalmetra.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/** Whether a mod is on in a profile, and its priority there. */
@Entity(
    tableName = "mod_profile_install_state",
    primaryKeys = ["profile_id", "install_id"],
    foreignKeys = [
        ForeignKey(ModProfile::class, ["profile_id"], ["profile_id"], onDelete = ForeignKey.CASCADE),
        ForeignKey(ModInstall::class, ["install_id"], ["install_id"], onDelete = ForeignKey.CASCADE),
    ],
    indices = [Index("app_id"), Index("install_id"), Index("app_id", "profile_id", "priority")],
)
/**
 * appId has no foreign key, so the schema doesn't match it with the profile's app. Priority isn't
 * unique, so installs in a profile may share one.
 */
data class ModProfileInstallState(
    @ColumnInfo(name = "profile_id") val profileId: String,
    @ColumnInfo(name = "install_id") val installId: String,
    @ColumnInfo(name = "app_id") val appId: String,
    @ColumnInfo(name = "enabled") val enabled: Boolean,
    @ColumnInfo(name = "priority") val priority: Int,
    @ColumnInfo(name = "updated_at") val updatedAt: Long,
)
