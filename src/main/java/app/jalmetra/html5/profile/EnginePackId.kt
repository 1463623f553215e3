package app.jalmetra.html5.profile

/**
 * Namespaced ID tokens for engine packs. Every token starts with [PREFIX].
 */
object EnginePackId {
    /**
     * Each constant repeats this prefix literally, so changing it means updating every token.
     */
    const val PREFIX = "pack:"
    const val C3 = "pack:c3"
    const val RMMV = "pack:rmmv"
    const val GODOT = "pack:godot"
    const val GMS = "pack:gms"
    const val TYRANO = "pack:tyrano"
    const val UNITY = "pack:unity"
    const val ELECTRON = "pack:electron"
    const val NWJS = "pack:nwjs"
}
