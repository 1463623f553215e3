/*
 * An IOException subtype that carries only a message, with no cause.
 */
package app.jalmetra.mods

import java.io.IOException

class LocalModSourceRequiredException(message: String) : IOException(message)
