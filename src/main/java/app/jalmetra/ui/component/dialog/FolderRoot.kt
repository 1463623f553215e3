/*
 * Pairs a display label and an icon with a root directory.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.ui.graphics.vector.ImageVector
import java.io.File

private data class FolderRoot(val label: String, val icon: ImageVector, val dir: File)
