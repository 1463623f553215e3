package app.jalmetra.enums

/** Marker files the app leaves in a game's install folder; [fileName] is the file's name. */
enum class Marker(val fileName: String) {
    /** A download into the folder has started and not finished. */
    DOWNLOAD_IN_PROGRESS_MARKER(".download_in_progress"),
}
