/*
 * Converts between this serializable curve choice and the runtime ResponseCurve in both
 * directions.
 */
package app.jalmetra.steamcontroller

import kotlinx.serialization.Serializable

/**
 * Persisted wrapper for the runtime [ResponseCurve].
 */
@Serializable
enum class EditCurve {
    LINEAR, AGGRESSIVE, RELAXED, WIDE;

    fun toRuntime(): ResponseCurve = when (this) {
        LINEAR -> ResponseCurve.LINEAR
        AGGRESSIVE -> ResponseCurve.AGGRESSIVE
        RELAXED -> ResponseCurve.RELAXED
        WIDE -> ResponseCurve.WIDE
    }

    companion object {
        fun from(c: ResponseCurve): EditCurve = when (c) {
            ResponseCurve.AGGRESSIVE -> AGGRESSIVE
            ResponseCurve.RELAXED -> RELAXED
            // EXTRA_WIDE folds into WIDE, so a round trip through toRuntime returns WIDE; any
            // other curve falls back to LINEAR.
            ResponseCurve.WIDE, ResponseCurve.EXTRA_WIDE -> WIDE
            else -> LINEAR
        }
    }
}
