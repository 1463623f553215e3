package app.jalmetra.ui.screen

/** The destinations of the app's navigation graph, by route. */
sealed class PluviaScreen(val route: String) {
    data object Home : PluviaScreen("home")
    data object Support : PluviaScreen("support")
    data object Settings : PluviaScreen("settings")

    /** A game's page; [of] names the route of one library item's page. */
    data object App : PluviaScreen("app/{appId}") {
        fun of(appId: String) = "app/$appId"
    }

    /** A game's session (the in-game screen); [of] names the route that starts one library item, or its container's desktop ([boot]). */
    data object XServer : PluviaScreen("xserver/{appId}?boot={boot}") {
        fun of(appId: String, boot: Boolean = false) = if (boot) "xserver/$appId?boot=true" else "xserver/$appId"
    }
}
