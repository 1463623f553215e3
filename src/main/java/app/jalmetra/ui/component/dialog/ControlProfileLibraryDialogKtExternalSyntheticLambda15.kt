/*
 * Packages eleven captured values into one no-argument callable. When invoked, it hands them all
 * to a helper in ControlProfileLibraryDialogKt and returns that helper's result. The fields are
 * only stored and forwarded, and the class does no work of its own.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import app.jalmetra.inputcontrols.ControlProfilePreview
import com.winlator.container.Container
import com.winlator.inputcontrols.InputControlsManager
import kotlinx.coroutines.CoroutineScope

class `ControlProfileLibraryDialogKt$$ExternalSyntheticLambda15`(
    @JvmField val `f$0`: InputControlsManager,
    @JvmField val `f$1`: ControlProfilePreview,
    @JvmField val `f$2`: Context,
    @JvmField val `f$3`: CoroutineScope,
    @JvmField val `f$4`: MutableState<*>,
    @JvmField val `f$5`: Container,
    @JvmField val `f$6`: LazyListState,
    @JvmField val `f$7`: MutableState<*>,
    @JvmField val `f$8`: MutableState<*>,
    @JvmField val `f$9`: MutableState<*>,
    @JvmField val `f$10`: SnackbarHostState,
) : Function0<Any?> {
    override fun invoke(): Any? {
        // Arguments go by position, f$0 first and f$10 last, so the constructor order must match
        // the helper's parameter order.
        return ControlProfileLibraryDialogKt.`$r8$lambda$8ADeERl0k0IqWS_0gpbJgJV4F5U`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`)
    }
}
