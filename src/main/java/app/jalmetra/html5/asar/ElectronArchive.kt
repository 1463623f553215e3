package app.jalmetra.html5.asar

import kotlinx.serialization.json.JsonObject

interface ElectronArchive : AutoCloseable {
    fun exists(relPath: String): Boolean
    fun read(relPath: String): ByteArray?
    fun size(relPath: String): Long? = read(relPath)?.size?.toLong()
    fun listFiles(relPath: String): List<String>

    fun packageJson(): JsonObject?
}
