package app.jalmetra.ui.enums

/** The kinds of message dialog the main screen shows; the error ones get the error sound. */
enum class DialogType {
    CRASH,
    SYNC_FAIL,
    NOT_ENOUGH_SPACE,
    EXECUTABLE_NOT_FOUND,
}
