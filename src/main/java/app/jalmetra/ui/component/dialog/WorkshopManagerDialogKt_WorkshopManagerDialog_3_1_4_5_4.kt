package app.jalmetra.ui.component.dialog

import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap

import app.jalmetra.workshop.WorkshopItem

internal class WorkshopManagerDialogKt_WorkshopManagerDialog_3_1_4_5_4(private val checked: Boolean, private val item: WorkshopItem, private val selectedIds: SnapshotStateMap<Long, Boolean>) {
    @Composable
    operator fun invoke() {
        // Unchecking stores false rather than removing the id, so callers must test the value, not
        // key presence.
        Checkbox(
            checked = checked,
            onCheckedChange = {
                selectedIds[item.publishedFileId] = it
            }
        )
    }
}
