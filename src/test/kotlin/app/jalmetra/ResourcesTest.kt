package app.jalmetra

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's resources resolve and format as their callers use them. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun formattedStringAndPluralReadThroughTheAppContext() {
        // As FossilizeManager reports its progress on the boot splash.
        assertEquals("Preparing shader cache… 40%", context.getString(R.string.shader_cache_preparing_progress, 40))
        // As SaveBackupRestoreDialog counts a backup's files.
        val res = context.resources
        assertEquals("1 file", res.getQuantityString(R.plurals.save_backup_file_count, 1, 1))
        assertEquals("12 files", res.getQuantityString(R.plurals.save_backup_file_count, 12, 12))
    }
}
