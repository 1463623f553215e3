package app.jalmetra.steamcontroller

/** Subset of activator types the editor lets you pick. */
enum class EditActivator { REGULAR, DOUBLE_PRESS, LONG_PRESS, TURBO, RELEASE }
