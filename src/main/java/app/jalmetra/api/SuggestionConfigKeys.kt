package app.jalmetra.api

import com.winlator.container.ContainerData

/**
 * The container settings a suggestion (from support or Optimize) may set, by their
 * [ContainerData] names, and how each is read.
 */
object SuggestionConfigKeys {
    val APPLICABLE_CONFIG_KEYS: Set<String> = setOf(
        "screenSize", "envVars", "graphicsDriver", "graphicsDriverConfig", "dxwrapper",
        "dxwrapperConfig", "wincomponents", "emulator", "fexcoreVersion", "fexcorePreset", "cpuList", "cpuListWoW64",
    )

    /** The setting [key] of [data] as text; null for a key that is not a setting. */
    fun configValueOf(data: ContainerData, key: String): String? = when (key) {
        "screenSize" -> data.screenSize
        "envVars" -> data.envVars
        "graphicsDriver" -> data.graphicsDriver
        "graphicsDriverConfig" -> data.graphicsDriverConfig
        "dxwrapper" -> data.dxwrapper
        "dxwrapperConfig" -> data.dxwrapperConfig
        "wincomponents" -> data.wincomponents
        "emulator" -> data.emulator
        "fexcoreVersion" -> data.fexcoreVersion
        "fexcorePreset" -> data.fexcorePreset
        "cpuList" -> data.cpuList
        "cpuListWoW64" -> data.cpuListWoW64
        else -> null
    }
}
