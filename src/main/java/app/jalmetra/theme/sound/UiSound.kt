package app.jalmetra.theme.sound

/** Semantic UI events a theme's sound pack can supply a clip for. */
enum class UiSound {
    /**
     * An entry without a TABLE row never resolves any file.
     */
    NAVIGATE, SELECT, BACK, TAB, MENU_OPEN, MENU_CLOSE, DIALOG_OPEN, DIALOG_CLOSE,
    TOGGLE_ON, TOGGLE_OFF, SLIDER, SLIDER_DOWN, TYPE, PAGE_IN, PAGE_OUT, LAUNCH, ERROR, NOTIFY,
}
