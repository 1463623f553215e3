/*
 * Orders files by modification time, newest first, by swapping the compare arguments.
 */
package app.jalmetra.service.ubisoft

import java.io.File

private class RemoteBackupNewestFirst : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(b.lastModified(), a.lastModified())
}
