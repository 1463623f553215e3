package app.jalmetra.ui.component

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Whether the user last moved focus with a keyboard, D-pad or controller rather than by touch. */
object LastInput {
    var keyboard by mutableStateOf(false)
        private set

    fun onWindowInputMode(keyboard: Boolean) {
        this.keyboard = keyboard
    }
}
