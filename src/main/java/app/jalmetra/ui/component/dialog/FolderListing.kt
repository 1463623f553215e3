package app.jalmetra.ui.component.dialog

import java.io.File

// Pair<File, Long> = (file, size).
private data class FolderListing(val folders: List<File>, val files: List<Pair<File, Long>>)
