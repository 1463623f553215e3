package app.jalmetra.html5.profile

import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * An engine's profile: the shims a launch of its games gets ([shims], then the defaults, with its
 * pack's shim placed as [packShimPlacement]) and the switches they follow. A profile with an
 * [overlay] ("gamepad", the one kind) shows its games' pages with on-screen controls
 * ([app.jalmetra.html5.input.Html5OverlaySeed] lays them out).
 */
@Serializable
data class EngineProfile(
    val engine: String? = null,
    val shims: List<String> = emptyList(),
    val suppressGamepadKbdEcho: Boolean = true,
    val desktopUaSpoof: Boolean = false,
    val packShimPlacement: PackShimPlacement = PackShimPlacement.NONE,
    val workerShim: Boolean = false,
    val overlay: String? = null,
) {
    companion object {
        private const val PROFILES = "html5/engine_profiles.json"

        /** [engineId]'s profile, from the profiles the app ships; null for an engine they don't list. */
        fun forEngine(context: Context, engineId: String): EngineProfile? =
            context.assets.open(PROFILES).use { Json.decodeFromString<Map<String, EngineProfile>>(it.readBytes().decodeToString()) }[engineId]
    }
}
