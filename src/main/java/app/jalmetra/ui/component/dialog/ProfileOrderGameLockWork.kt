/*
 * Runs the profile order apply work while holding the per-game deployment lock keyed by the
 * library item's app id. The same plan, overwrite flag reference and paths are passed through
 * unchanged, so the caller still sees changes to the shared flag. The apply result is returned
 * as-is once the locked block completes.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context

import app.jalmetra.data.LibraryItem
import app.jalmetra.mods.ModDeploymentCoordinator

import java.io.File

import kotlin.jvm.internal.Ref

internal class ProfileOrderGameLockWork(
    private val libraryItem: LibraryItem,
    private val plan: ProfileOrderPlan,
    private val effectiveAllowOverwrite: Ref.BooleanRef,
    private val gameRootDir: File,
    private val winePrefix: String,
    private val context: Context,
    private val collectionPluginOrder: List<String>,
) {
    suspend fun execute(): ProfileOrderApplyResult =
        ModDeploymentCoordinator.withGameLock(libraryItem.appId) {
            ProfileOrderApplyWork(
                plan = plan,
                effectiveAllowOverwrite = effectiveAllowOverwrite,
                gameRootDir = gameRootDir,
                winePrefix = winePrefix,
                context = context,
                libraryItem = libraryItem,
                collectionPluginOrder = collectionPluginOrder,
            ).execute()
        }
}
