/*
 * Names the three component actions that can await confirmation.
 */
package app.jalmetra.ui.screen.support

internal enum class ComponentConfirm { INSTALL, INSTALL_AND_RUN, RESTORE }
