package app.jalmetra.ui.screen.support

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/** The Activity this context belongs to, found through its wrappers; null when there is none. */
internal tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
