package app.jalmetra.steamcontroller

/** What a layer output does to its action layer: hold it while pressed, or add or remove it. */
enum class LayerOpType { HOLD, ADD, REMOVE }
