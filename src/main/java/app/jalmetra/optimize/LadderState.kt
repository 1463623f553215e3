package app.jalmetra.optimize

/**
 * States of the optimize ladder, stored by their [wireId].
 */
enum class LadderState(val wireId: String) {
    /**
     * Wire ids are persisted, so renaming one makes stored states read back as IDLE.
     */
    IDLE("idle"),
    TRYING("trying"),
    PAUSED("paused"),
    DONE("done"),
    EXHAUSTED("exhausted"),
    WAITING("waiting");

    companion object {
        /** Unknown or null ids fall back to [IDLE]. */
        fun fromWire(id: String?): LadderState = entries.firstOrNull { it.wireId == id } ?: IDLE
    }
}
