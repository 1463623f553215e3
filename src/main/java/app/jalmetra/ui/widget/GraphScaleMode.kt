package app.jalmetra.ui.widget

/**
 * Vertical scale mode for a graph widget.
 *
 *  - [FPS_DYNAMIC] — the scale follows the frame rate.
 *  - [PERCENT_100] — scale is fixed at 0–100.
 */
enum class GraphScaleMode { FPS_DYNAMIC, PERCENT_100 }
