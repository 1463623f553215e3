package app.jalmetra.steamcontroller

/**
 * D-pad classification, decoded from the VDF layout value.
 */
enum class DpadLayout {
    EIGHT_WAY,
    FOUR_WAY,
    ANALOG_EMU,
    CROSS_GATE;

    companion object {
        /**
         * Any value other than 1, 2 or 3, including 0, decodes as EIGHT_WAY.
         */
        fun fromVdf(v: Int): DpadLayout = when (v) {
            1 -> FOUR_WAY
            2 -> ANALOG_EMU
            3 -> CROSS_GATE
            else -> EIGHT_WAY
        }
    }
}
