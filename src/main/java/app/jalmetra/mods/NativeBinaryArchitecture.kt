package app.jalmetra.mods

enum class NativeBinaryArchitecture { X86, X64, ARM64, UNKNOWN }
