package app.jalmetra.service

import android.content.Context
import app.jalmetra.ui.util.UiSoundCues

/** The sound of an achievement unlocked in game: the theme's notification sound. */
class AchievementSoundPlayer(@Suppress("UNUSED_PARAMETER") context: Context) {
    fun play() = UiSoundCues.notification()

    /** Nothing is held beyond the theme's own sounds. */
    fun release() = Unit
}
