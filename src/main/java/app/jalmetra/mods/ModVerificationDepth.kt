package app.jalmetra.mods

enum class ModVerificationDepth { FULL, CHANGED_CONTENT }
