package app.jalmetra.ui.screen.xr.windows

import com.winlator.container.Container

/**
 * A container's Windows VR settings, as its extras keep them: whether the game gets the headset's
 * runtime, and whether through OpenComposite (OpenVR games) rather than natively (OpenXR).
 */
data class WindowsVrRuntimeConfig(val enabled: Boolean, val openComposite: Boolean) {
    companion object {
        const val EXTRA_ENABLED = "windowsVrEnabled"
        const val EXTRA_OPEN_COMPOSITE = "openCompositeEnabled"

        fun from(container: Container) = WindowsVrRuntimeConfig(
            container.getExtra(EXTRA_ENABLED, "false").toBoolean(),
            container.getExtra(EXTRA_OPEN_COMPOSITE, "false").toBoolean(),
        )
    }
}
