/*
 * Being a data class, two keys with equal path, wrapper and fps limit compare and hash equal.
 */
package app.jalmetra.optimize

data class PrefetchKey(val executablePath: String, val dxwrapper: String, val fpsLimit: Int)
