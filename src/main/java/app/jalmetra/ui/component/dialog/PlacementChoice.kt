/*
 * Four ways a placement can be picked: automatic, preset, last used, custom.
 */
package app.jalmetra.ui.component.dialog

enum class PlacementChoice {
    AUTOMATIC,
    PRESET,
    LAST_USED,
    CUSTOM,
}
