package app.jalmetra.service.ubisoft

import java.security.MessageDigest

/**
 * A Ubisoft Connect save slot file, `<slot>.save`. Its first [STAMP_BYTES] bytes are the stamp: the
 * MD5 of the rest, which the cloud record lists as the slot's hash. Content keys and hashes are
 * taken over the rest alone, so stamping a file doesn't change what it holds.
 */
internal object UbisoftSaveFile {
    private const val STAMP_BYTES = 16
    private val NAME = Regex("""([1-9][0-9]*)\.save""")

    fun fileName(slot: Int): String = "$slot.save"

    /** The slot a file name stands for; null for any other file. */
    fun slotOf(name: String): Int? = NAME.matchEntire(name)?.groupValues?.get(1)?.toIntOrNull()

    /** Whether the file is long enough to hold a stamp ahead of its content. */
    fun canStamp(bytes: ByteArray): Boolean = bytes.size > STAMP_BYTES

    /** What the save holds, whatever its stamp (SHA-256 of the content, hex). */
    fun contentKey(bytes: ByteArray): String = hex(digest("SHA-256", bytes))

    /** The hash a push uploads this content under: the MD5 of the content, hex. */
    fun newHash(bytes: ByteArray): String = hex(digest("MD5", bytes))

    /** The hash stamped into the file; null when it is too short or was never stamped. */
    fun stampedHash(bytes: ByteArray): String? =
        bytes.takeIf { canStamp(it) }?.copyOf(STAMP_BYTES)?.takeIf { stamp -> stamp.any { it != 0.toByte() } }?.let(::hex)

    /** [bytes] with [hash] (from [newHash]) written as its stamp. */
    fun stamp(bytes: ByteArray, hash: String): ByteArray {
        require(canStamp(bytes)) { "A save of ${bytes.size} bytes has no room for a stamp" }
        val stamp = hash.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        return bytes.copyOf().also { stamp.copyInto(it, 0, 0, STAMP_BYTES) }
    }

    private fun digest(algorithm: String, bytes: ByteArray): ByteArray =
        MessageDigest.getInstance(algorithm).apply {
            if (bytes.size > STAMP_BYTES) update(bytes, STAMP_BYTES, bytes.size - STAMP_BYTES)
        }.digest()

    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}

/** A slot on this device: its content key and size, the hash stamped in it, the hash it would upload under, and whether it is marked for upload. */
internal data class UbisoftLocalSlot(
    val contentKey: String,
    val size: Long,
    val stampedHash: String?,
    val uploadHash: String,
    val wantsUpload: Boolean,
)

/** A slot in the cloud record: its hash and size. */
internal data class UbisoftRemoteSlot(val hash: String, val size: Long)
