/*
 * Invokes the suspending block directly and returns whatever it produces.
 */
package app.jalmetra.shadercache

private suspend fun runWork(block: suspend () -> Any?): Any? = block()
