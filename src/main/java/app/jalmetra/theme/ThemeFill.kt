package app.jalmetra.theme

/**
 * A surface fill: gradient [layers] and/or a flat [color].
 */
data class ThemeFill(
    val layers: List<ThemeGradient> = emptyList(),
    val color: Int? = null,
) {
    /**
     * True only with no layers and no color. Every empty fill is equal to ThemeFill(), and its
     * flatColor is null.
     */
    val isEmpty: Boolean get() = layers.isEmpty() && color == null

    /**
     * A single representative colour: [color], else the first colour of the last layer.
     */
    val flatColor: Int? get() = color ?: layers.lastOrNull()?.colors?.firstOrNull()

    companion object {
        /**
         * Wraps a flat colour in a fill; `null` stays `null`.
         */
        fun of(color: Int?): ThemeFill? = color?.let { ThemeFill(color = it) }
    }
}
