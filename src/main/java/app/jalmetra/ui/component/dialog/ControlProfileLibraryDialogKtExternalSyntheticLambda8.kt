/*
 * Holds eleven values and, when invoked with two arguments, forwards the values and those
 * arguments to a helper in ControlProfileLibraryDialogKt.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class `ControlProfileLibraryDialogKt$$ExternalSyntheticLambda8`(
    @JvmField val `f$0`: String,
    @JvmField val `f$1`: Boolean,
    @JvmField val `f$2`: Set<*>,
    @JvmField val `f$3`: Boolean,
    @JvmField val `f$4`: Function1<*, *>,
    @JvmField val `f$5`: Function1<*, *>,
    @JvmField val `f$6`: Function2<*, *, *>,
    @JvmField val `f$7`: Function0<*>,
    @JvmField val `f$8`: Modifier,
    @JvmField val `f$9`: Int,
    @JvmField val `f$10`: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(obj: Any?, obj2: Any?): Any? {
        // Both arguments are cast before the call. A first argument that is not a Composer, or a
        // second that is not a non-null Int, makes the call throw.
        return ControlProfileLibraryDialogKt.`$r8$lambda$T_Bd5RHuFoXywV8N4Xe7eC42o2Q`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, obj as Composer, obj2 as Int)
    }
}
