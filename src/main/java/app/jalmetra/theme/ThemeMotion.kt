package app.jalmetra.theme

/**
 * Themed menu motion style. Each field is a slide duration in seconds; a null
 * value means "not set".
 */
data class ThemeMotion(
    val fillSlideSec: Float? = null,
    val panelSlideSec: Float? = null,
    val underlineSlideSec: Float? = null,
) {
    /**
     * True only when all three durations are null. Such a value passed as top to overlay leaves
     * the base unchanged.
     */
    val isEmpty: Boolean get() = this == ThemeMotion()

    /** Returns a copy where every non-null field of [top] replaces this one's. */
    fun overlay(top: ThemeMotion): ThemeMotion = ThemeMotion(
        fillSlideSec = top.fillSlideSec ?: fillSlideSec,
        panelSlideSec = top.panelSlideSec ?: panelSlideSec,
        underlineSlideSec = top.underlineSlideSec ?: underlineSlideSec,
    )

    /**
     * Slide duration bounds, in seconds.
     */
    companion object {
        const val MIN_SEC = 0.5f
        const val MAX_SEC = 60f
    }
}
