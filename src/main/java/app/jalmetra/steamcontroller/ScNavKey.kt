package app.jalmetra.steamcontroller

/** A navigation key the controller sends through [ScUiBridge.nav]; none is sent until the binding pump is written. */
enum class ScNavKey
