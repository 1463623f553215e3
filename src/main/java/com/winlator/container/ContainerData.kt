package com.winlator.container

import kotlinx.serialization.Serializable

/**
 * A container's settings as a value: what a config dialog edits and what is written into a
 * [Container] (`ContainerUtils.applyToContainer`). The defaults are a new container's.
 */
@Serializable
data class ContainerData(
    val name: String = "",
    val screenSize: String = Container.DEFAULT_SCREEN_SIZE,
    val envVars: String = "",
    val graphicsDriver: String = "turnip",
    val graphicsDriverConfig: String = "",
    val dxwrapper: String = "dxvk",
    val dxwrapperConfig: String = "",
    val wincomponents: String = Container.DEFAULT_WINCOMPONENTS,
    val drives: String = Container.DEFAULT_DRIVES,
    val executablePath: String = "",
    val displayServer: String = "x11",
    val containerVariant: String = "glibc",
    val emulator: String = "box64",
    val fexcoreVersion: String = "",
    val fexcorePreset: String = "",
    val launchHeadlessSteam: Boolean = false,
    val launchBionicSteam: Boolean = false,
    val cpuList: String = "",
    val cpuListWoW64: String = "",
    /** How the game window takes input: "" for the X server, "html5" for the built-in web player. */
    val useNativeWindowInput: String = "",
)
