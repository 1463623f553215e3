package app.jalmetra.mods

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Prefers an atomic rename and falls back to a plain replacing move. If both fail,
 * the fallback's error is thrown with the atomic failure attached as suppressed.
 */
internal fun replaceWithPreparedFile(source: File, target: File) {
    runCatching {
        Files.move(
            source.toPath(),
            target.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    }.onFailure { atomicFailure ->
        runCatching {
            // Without ATOMIC_MOVE, a move across file stores may copy and then delete, so this
            // replacement is not atomic.
            Files.move(
                source.toPath(),
                target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
        }.onFailure { replacementFailure ->
            replacementFailure.addSuppressed(atomicFailure)
            // If the fallback succeeds, the atomic failure is dropped silently.
            throw replacementFailure
        }
    }
}
