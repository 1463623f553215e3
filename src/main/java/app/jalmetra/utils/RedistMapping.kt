package app.jalmetra.utils

// Wincomponent names mapped from redist dependencies, and the dependencies
// that had no mapping.
data class RedistMapping(
    val components: Set<String>,
    val unmapped: List<String>,
) {
    companion object {
        /** Maps redistributables by name (GOG's dependency ids, an Epic prerequisite's name): a Visual C++ year, DirectX, PhysX, OpenAL. */
        fun of(names: List<String>): RedistMapping {
            val components = mutableSetOf<String>()
            val unmapped = mutableListOf<String>()
            for (name in names) {
                val found = when {
                    name.contains("directx", ignoreCase = true) -> setOf("direct3d", "xaudio")
                    name.contains("physx", ignoreCase = true) -> setOf(PhysXLayout.COMPONENT)
                    name.contains("openal", ignoreCase = true) -> setOf(RedistComponents.OPENAL)
                    name.contains("msvc", ignoreCase = true) || name.contains("visual c++", ignoreCase = true) -> setOfNotNull(VcRedistYears.findIn(name))
                    else -> emptySet()
                }
                if (found.isEmpty()) unmapped += name else components += found
            }
            return RedistMapping(components, unmapped)
        }
    }
}
