package app.jalmetra.ui.component.quickMenus

/** A ReShade effect the gamescope tab offers: its shader's [path] and the [name] shown. */
data class ReshadeEffect(val path: String, val name: String)
