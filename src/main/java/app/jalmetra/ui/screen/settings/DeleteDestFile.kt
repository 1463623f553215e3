/*
 * Deletes destFile, returning true only if File.delete removed it.
 */
package app.jalmetra.ui.screen.settings

import java.io.File

internal suspend fun deleteDestFile(destFile: File): Boolean = destFile.delete()
