/*
 * Gathers the file helpers for container optimization: SHA-256 hex digests, replace-by-rename
 * writes, locating user.reg and .drirc, reading anti-cheat entries, and converting registry values
 * between four type names and wine's text form. Hive text passes through ISO-8859-1 both ways, and
 * writes go through atomicWrite. Encoding leaves wine syntax to WineRegistryText; decoding
 * canonicalizes the raw text there first, then checks the type prefix.
 */
package app.jalmetra.optimize

import app.jalmetra.ui.screen.support.WineRegistryText
import com.winlator.container.Container
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import org.json.JSONObject

/**
 * File access and registry value codecs.
 *
 * The wine hive is read and written byte-exactly (Latin-1); registry value types go through
 * WineRegistryText so the codecs stay in one place.
 */
object OptimizeFiles {
    const val FPS_LIMITER_ENABLED_EXTRA = "fpsLimiterEnabled"
    const val FPS_LIMITER_TARGET_EXTRA = "fpsLimiterTarget"

    /**
     * Each digest byte becomes two lowercase hex digits, zero-padded (byte 0x0a gives "0a"), so
     * the result is always 64 characters.
     */
    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString(separator = "") { "%02x".format(it) }

    /**
     * Write through a hidden temp file in the target's directory, then rename over it.
     */
    fun atomicWrite(target: File, bytes: ByteArray) {
        target.parentFile?.mkdirs()
        // The temp file sits beside the target so the rename stays within one directory; the
        // leading dot hides it.
        val tmp = File(target.parentFile, ".${target.name}.gnopt.tmp")
        try {
            tmp.writeBytes(bytes)
            try {
                Files.move(
                    tmp.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temp path no longer exists and this does nothing; after
            // a failure it removes the leftover while the exception still propagates.
            tmp.delete()
        }
    }

    fun userHive(container: Container): File =
        File(container.rootDir, ".wine/user.reg")

    fun drirc(container: Container): File = File(container.rootDir, ".drirc")

    /**
     * Latin-1 maps bytes 0-255 one-to-one onto chars, so bytes that are not valid UTF-8 survive a
     * read-modify-write.
     */
    fun readHive(file: File): String = file.readText(Charsets.ISO_8859_1)

    fun writeHive(file: File, text: String) {
        atomicWrite(file, text.toByteArray(Charsets.ISO_8859_1))
    }

    /** Anti-cheat entries listed in the container's file_detection.json, or null if missing or unreadable. */
    fun anticheat(container: Container): List<String>? {
        val file = File(container.rootDir, "file_detection.json")
        if (!file.isFile) {
            return null
        }
        // A read error or malformed JSON yields null, the same as a missing file.
        return runCatching {
            strings(JSONObject(file.readText()).optJSONArray("anticheat"))
        }.getOrNull()
    }

    /** Accepts decimal or 0x-prefixed hex. */
    private fun parseIntegerData(data: String): Long {
        val trimmed = data.trim()
        return if (trimmed.startsWith("0x", ignoreCase = true)) {
            // Unsigned parsing lets "0xffffffffffffffff" give -1 instead of overflowing; other
            // malformed text throws NumberFormatException.
            java.lang.Long.parseUnsignedLong(trimmed.substring(2), 16)
        } else {
            trimmed.toLong()
        }
    }

    fun encodeRegistryValue(type: String, data: String): String = when (type) {
        "dword" -> {
            val value = parseIntegerData(data)
            // Signed and unsigned 32-bit input are both accepted; masking writes the
            // two's-complement form, so "-1" becomes ffffffff and "0x10" becomes 10.
            require(value in Int.MIN_VALUE..0xffff_ffffL) { "dword out of range" }
            WineRegistryText.encodeValue("dword", java.lang.Long.toHexString(value and 0xffff_ffffL))
        }
        "qword" -> WineRegistryText.encodeValue(
            "qword",
            java.lang.Long.toHexString(parseIntegerData(data)),
        )
        "sz" -> WineRegistryText.encodeValue("string", data)
        "binary_f64le" -> {
            // Raw IEEE-754 bits written as 8 little-endian bytes.
            val bits = java.lang.Double.doubleToRawLongBits(data.trim().toDouble())
            // Byte 0 is the lowest; 1.0 has bits 0x3ff0000000000000 and becomes 000000000000f03f.
            val hex = (0 until 8).joinToString("") {
                "%02x".format((bits ushr (it * 8)) and 0xff)
            }
            WineRegistryText.encodeValue("binary_dword", hex)
        }
        else -> throw IllegalArgumentException("unsupported registry type $type")
    }

    /**
     * Yields the comma-separated hex bytes after the prefix, or null when the prefix is absent or
     * any token is not hex, since the return inside map exits the whole function. Empty tokens, as
     * from a trailing comma, are dropped.
     */
    private fun hexBytes(canonical: String, prefix: String): List<Int>? {
        if (!canonical.startsWith(prefix)) {
            return null
        }
        return canonical.substring(prefix.length)
            .split(',')
            .filter(String::isNotEmpty)
            .map { it.toIntOrNull(16) ?: return null }
    }

    /** Reassemble little-endian registry bytes into a Long. */
    private fun littleEndian(bytes: List<Int>): Long =
        bytes.foldIndexed(0L) { index, acc, byte -> acc or (byte.toLong() shl (index * 8)) }

    /** Decodes to the canonical data string that [encodeRegistryValue] accepts. */
    fun decodeRegistryValue(type: String, raw: String): String? {
        // Every branch checks a type prefix on this canonical form and returns null when it does
        // not match.
        val canonical = WineRegistryText.canonical(raw)
        return when (type) {
            "dword" -> if (canonical.startsWith("dword:")) {
                canonical.substring(6).toLongOrNull()?.toString()
            } else {
                null
            }
            "qword" -> hexBytes(canonical, "hex(b):")
                ?.takeIf { it.size == 8 }
                ?.let { java.lang.Long.toUnsignedString(littleEndian(it)) }
            "sz" -> if (canonical.startsWith("sz:")) canonical.substring(3) else null
            "binary_f64le" -> hexBytes(canonical, "hex(4):")
                ?.takeIf { it.size == 8 }
                ?.let { java.lang.Double.longBitsToDouble(littleEndian(it)).toString() }
            else -> null
        }
    }
}
