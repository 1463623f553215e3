package app.jalmetra.xupermax

import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Properties
import java.util.zip.ZipInputStream

object PatchCore {
    private val allowed = setOf("ini","cfg","json","txt","xml","toml","csv","yaml","")
    private val digest = Regex("[0-9a-f]{64}")
    data class Patch(val path:String, val before:String, val after:String, val content:ByteArray)
    fun hash(data:ByteArray) = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it.toInt() and 255) }
    fun read(input: InputStream): Patch {
        val values = LinkedHashMap<String, ByteArray>(); var total = 0; var count = 0
        ZipInputStream(input).use { zip ->
            while (true) {
                val e = zip.nextEntry ?: break
                if (++count > 2 || e.isDirectory || !setOf("patch.properties", "replacement.bin").contains(e.name) || values.containsKey(e.name))
                    throw IllegalArgumentException("Entrada de parche no admitida")
                // Both entries together may not exceed 8 MiB; the properties file is capped at 4 KiB.
                val bytes = ImportCore.bounded(zip, if (e.name == "patch.properties") minOf(4096, 8 * 1024 * 1024 - total) else 8 * 1024 * 1024 - total)
                total += bytes.size; values[e.name] = bytes; zip.closeEntry()
            }
        }
        val p = Properties().apply { load(ByteArrayInputStream(values.getValue("patch.properties"))) }
        val path = p.getProperty("path") ?: error("Falta path"); validatePath(path)
        val before = p.getProperty("beforeSha256", "").lowercase(); val after = p.getProperty("afterSha256", "").lowercase()
        require(digest.matches(before) && digest.matches(after))
        val content = values.getValue("replacement.bin")
        if (hash(content) != after) throw IllegalArgumentException("SHA-256 del parche incorrecto")
        if (content.any { it.toInt() == 0 }) throw IllegalArgumentException("Solo archivos de texto")
        return Patch(path, before, after, content)
    }
    private fun validatePath(path:String) {
        require(path.length in 1..240 && !path.contains('\\') && !path.contains(':') && path.split('/').all { it.isNotEmpty() && it != "." && it != ".." && !it.startsWith(".") })
        if (File(path).extension.lowercase() !in allowed) throw IllegalArgumentException("Solo parches de configuración, no ejecutables")
    }
    private fun target(root: File, path: String): File {
        validatePath(path); val base = root.canonicalFile; require(base.isDirectory)
        var current = base
        path.split('/').forEach { part ->
            current = File(current, part)
            if (Files.isSymbolicLink(current.toPath())) throw IllegalArgumentException("Enlace simbólico no permitido")
        }
        val file = current
        require(file.canonicalPath.startsWith(base.path + File.separator) && file.isFile)
        return file
    }
    private fun replace(file: File, data: ByteArray) {
        val temp = File.createTempFile(".xupermax-", ".tmp", file.parentFile)
        try { temp.writeBytes(data); Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING) }
        finally { temp.delete() }
    }
    @Synchronized
    fun apply(root: File, p: Patch): File {
        val file = target(root, p.path)
        val original = file.inputStream().use { ImportCore.bounded(it, 8 * 1024 * 1024) }
        if (hash(original) != p.before) throw IllegalArgumentException("La versión original no coincide")
        require(p.content.size <= 8 * 1024 * 1024 && p.content.none { it.toInt() == 0 } && hash(p.content) == p.after)
        val backup = File(file.parentFile, "${file.name}.xupermax-${p.before}"); if (!backup.createNewFile()) throw IllegalArgumentException("Ya existe una copia de seguridad; restaura o archívala primero")
        try { backup.writeBytes(original); replace(file, p.content); return backup }
        catch (e: Exception) {
            // Drop the backup only if the file still holds the original content.
            if (runCatching { file.inputStream().use { hash(ImportCore.bounded(it, 8 * 1024 * 1024)) } }.getOrNull() == p.before) backup.delete()
            throw e
        }
    }

    @Synchronized
    fun restore(root: File, patch: Patch) {
        require(digest.matches(patch.before) && digest.matches(patch.after))
        val file = target(root, patch.path)
        val current = file.inputStream().use { ImportCore.bounded(it, 8 * 1024 * 1024) }
        if (hash(current) != patch.after) throw IllegalArgumentException("La configuración cambió después de aplicar el parche")
        val backup = File(file.parentFile, "${file.name}.xupermax-${patch.before}"); require(backup.isFile && !Files.isSymbolicLink(backup.toPath()))
        val bytes = backup.inputStream().use { ImportCore.bounded(it, 8 * 1024 * 1024) }
        if (hash(bytes) != patch.before) throw IllegalArgumentException("El respaldo no coincide")
        replace(file, bytes); backup.delete()
    }
}
