/*
 * An IOException that carries, in existingInstall, the ModInstall it refers to.
 */
package app.jalmetra.mods

import app.jalmetra.data.ModInstall
import java.io.IOException

internal class DuplicateLocalModContentException(
    val existingInstall: ModInstall,
) : IOException()
