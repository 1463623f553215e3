/*
 * Wraps a call to AccountSignInDialog as a composable function object. It keeps its six arguments
 * from construction and forwards them on every invocation.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

class AccountSignInDialogLambda4(
    private val landscape: Boolean,
    private val onPrimary: () -> Unit,
    private val onDismiss: () -> Unit,
    private val reason: String?,
    private val hero: @Composable (() -> Unit)?,
    private val benefits: @Composable (ColumnScope.() -> Unit)?,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // The arguments are passed by position, so their order must match AccountSignInDialog's
        // parameter order.
        AccountSignInDialog(
            landscape,
            onPrimary,
            onDismiss,
            reason,
            hero,
            benefits,
        )
    }
}
