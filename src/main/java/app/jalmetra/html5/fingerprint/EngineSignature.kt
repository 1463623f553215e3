package app.jalmetra.html5.fingerprint

/**
 * A known HTML5 engine layout: [matches] tells whether a game's files have it, [webRoot] is where
 * its pages start and [confidence] ranks it against other matches.
 */
interface EngineSignature {
    val engineId: String
    val confidence: Int
    val webRoot: String

    fun matches(root: DirectoryRef): Boolean
}
