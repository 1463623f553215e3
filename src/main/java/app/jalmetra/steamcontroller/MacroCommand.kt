package app.jalmetra.steamcontroller

/** One step of a macro output; the binding pump that plays macros is not written yet, so none is defined. */
sealed interface MacroCommand
