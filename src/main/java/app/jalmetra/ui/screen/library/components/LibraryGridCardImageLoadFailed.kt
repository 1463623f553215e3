package app.jalmetra.ui.screen.library.components

import kotlinx.coroutines.CoroutineScope

// Effect body that reports a failed grid image load.
internal fun gridViewCardImageLoadFailedEffect(onImageLoadFailed: () -> Unit): suspend CoroutineScope.() -> Unit = {
    onImageLoadFailed()
}
