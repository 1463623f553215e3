package app.jalmetra.html5.fingerprint

data object ConstructThreeSignature : EngineSignature {
    override val engineId: String = "pack:c3"
    override val confidence: Int = 80
    override val webRoot: String = ""

    override fun matches(root: DirectoryRef): Boolean = root.exists("scripts/c3runtime.js")
}
