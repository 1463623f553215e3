/*
 * Stores every argument of a mod download section call, along with two change-tracking ints. When
 * it is invoked with a Composer and a flags value, it passes all of them to
 * restartModDownloadSection so that the section runs again with the same inputs.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import app.jalmetra.data.ModProfile
import app.jalmetra.mods.ModDownloadInfo

/** Recomposes the mod download section with its captured arguments. */
class ModDownloadSectionRestartLambda(
    val list: List<*>,
    val map: Map<*, *>,
    val profile: ModProfile,
    val info: ModDownloadInfo,
    val index: Int,
    val enabled: Boolean,
    val label: String,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
) : Function2<Composer?, Int?, Unit> {
    /**
     * p1 and p2 go through unchanged as composer and changedFlags, and no null check is made on
     * either one here.
     */
    override fun invoke(p1: Composer?, p2: Int?) {
        restartModDownloadSection(
            list = list,
            map = map,
            profile = profile,
            info = info,
            index = index,
            enabled = enabled,
            label = label,
            modifier = modifier,
            changed = changed,
            changed1 = changed1,
            composer = p1,
            changedFlags = p2,
        )
    }
}
