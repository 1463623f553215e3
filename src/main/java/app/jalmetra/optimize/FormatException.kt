/*
 * Declares an exception type that carries only a message string, with no cause attached.
 */
package app.jalmetra.optimize

class FormatException(message: String) : Exception(message)
