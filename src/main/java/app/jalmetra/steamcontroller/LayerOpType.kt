package app.jalmetra.steamcontroller

/** What a layer output does to its action layer; the binding pump that defines them is not written yet. */
enum class LayerOpType
