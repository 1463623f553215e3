package app.jalmetra.html5.fingerprint

data object ConstructTwoSignature : EngineSignature {
    override val engineId: String = "pack:c3"
    override val confidence: Int = 80
    override val webRoot: String = ""

    override fun matches(root: DirectoryRef): Boolean {
        return root.exists("c2runtime.js")
    }
}
