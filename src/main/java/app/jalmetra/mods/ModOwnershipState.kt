/*
 * Ownership states for a mod, serializable through kotlinx.serialization.
 */
package app.jalmetra.mods

import kotlinx.serialization.Serializable

/**
 * Encoded by constant name, so renaming a constant changes serialized values.
 */
@Serializable
enum class ModOwnershipState {
    ACTIVE,
    DISABLED,
    RECOVERY_REQUIRED,
}
