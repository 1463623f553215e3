/*
 * Holds the arguments of one community-tab call, fixed at construction. When Compose asks to
 * recompose, it can repeat that call with the same values plus the new composer and change flags.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.runtime.Composer

/**
 * Recomposition callback that forwards its captured arguments, together with the
 * composer and the change flags, to [restartCommunityTab].
 */
class ThemeCommunityTabKtExternalSyntheticLambda9(
    val state: CommunityState,
    val map: Map<*, *>,
    val flag: Boolean,
    val firstAction: Function0<*>,
    val firstHandler: Function1<*, *>,
    val secondAction: Function0<*>,
    val thirdAction: Function0<*>,
    val fourthAction: Function0<*>,
    val secondHandler: Function1<*, *>,
    val thirdHandler: Function1<*, *>,
    val fourthHandler: Function1<*, *>,
    val fifthAction: Function0<*>,
    val changed: Int,
    val defaults: Int,
) : (Composer, Int) -> Any? {
    /**
     * The arguments are passed by position, and many of them share the type Function0 or
     * Function1. Field order must therefore match restartCommunityTab's parameters, because a swap
     * would still type-check.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? {
        return restartCommunityTab(
            state, map, flag, firstAction, firstHandler, secondAction, thirdAction, fourthAction,
            secondHandler, thirdHandler, fourthHandler, fifthAction, changed, defaults, composer, changedFlags,
        )
    }
}
