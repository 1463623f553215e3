package app.jalmetra.steamcontroller

/** Source kind of a config: [VDF] or [AUTHORED]. */
enum class ScConfigKind { VDF, AUTHORED }
