/*
 * Builds small Windows binaries in memory for redistributable tests. peFile lays out a PE image
 * with a single resource section that holds a version resource. cabinet writes an uncompressed
 * cabinet, which peFile can append as its tail the way an installer carries its payload. Both
 * write through little-endian ByteBuffers from le at fixed offsets, and block nests the version
 * entries, filling each length header after its children are written.
 */
package app.jalmetra.utils

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A Windows program of [machine] whose version resource gives [fileVersion] (four dotted parts)
 * and [strings] (OriginalFilename, ProductName, …), then [tail] (an installer's cabinets).
 */
fun peFile(machine: Int, fileVersion: String, strings: Map<String, String>, tail: ByteArray = ByteArray(0)): ByteArray {
    // Needs exactly four numeric parts: "14.40.33810.0" gives 14, 40, 33810, 0; fewer parts throw
    // at v[3], and a non-number throws in toLong.
    val v = fileVersion.split('.').map { it.toLong() }
    // Two parts share each Int, the first in the high 16 bits: 14 and 40 give 917544; 33810 shl 16
    // exceeds Int, but toInt keeps the same low 32 bits that get written.
    val fixed = le(52).putInt(0xfeef04bd.toInt()).putInt(0x10000).putInt(((v[0] shl 16) or v[1]).toInt()).putInt(((v[2] shl 16) or v[3]).toInt()).array()
    // A string entry's value length is s.length + 1, counted in UTF-16 units with the terminator,
    // not in bytes.
    val table = block("040904b0", 1, ByteArray(0), strings.map { (k, s) -> block(k, 1, utf16z(s), emptyList(), s.length + 1) })
    val version = block("VS_VERSION_INFO", 0, fixed, listOf(block("StringFileInfo", 1, ByteArray(0), listOf(table))))
    // The version block goes at offset 88 of this section, and the entry at 72 holds 0x1000 + 88,
    // the same 0x1000 the section header below gives the section.
    val rsrc = le(88 + version.size)
        .putInt(12, 0).putShort(14, 1).putInt(16, 16).putInt(20, 0x80000000.toInt() or 24)
        .putShort(38, 1).putInt(40, 1).putInt(44, 0x80000000.toInt() or 48)
        .putShort(62, 1).putInt(64, 0x409).putInt(68, 72)
        .putInt(72, 0x1000 + 88).putInt(76, version.size)
        .apply { position(88); put(version) }.array()
    // The headers fill the first 0x200 bytes, and the resource section follows at file offset
    // 0x200, as the section header records at 332.
    val image = le(0x200 + rsrc.size)
    // The value at 0x3c is 64, the offset where the next header is written.
    image.put(0, 'M'.code.toByte()).put(1, 'Z'.code.toByte()).putInt(0x3c, 64)
    image.putInt(64, 0x4550).putShort(68, machine.toShort()).putShort(70, 1).putShort(84, 224)
    image.putShort(88, 0x10b).putInt(88 + 92, 16).putInt(88 + 96 + 16, 0x1000).putInt(88 + 96 + 20, rsrc.size)
    image.position(312); image.put(".rsrc\u0000\u0000\u0000".toByteArray())
    image.putInt(320, rsrc.size).putInt(324, 0x1000).putInt(328, rsrc.size).putInt(332, 0x200)
    image.position(0x200); image.put(rsrc)
    // tail follows the image unchanged, so cabinets sit after the PE bytes as they would in an
    // installer.
    return image.array() + tail
}

/** An uncompressed cabinet of [files] (name to bytes). */
fun cabinet(vararg files: Pair<String, ByteArray>): ByteArray {
    // All files' bytes are joined into one stream and cut into blocks of at most 32768 bytes, so
    // one file may span two blocks.
    val data = files.fold(ByteArray(0)) { all, (_, bytes) -> all + bytes }
    val blocks = data.toList().chunked(32768).map { it.toByteArray() }
    val table = ByteArrayOutputStream()
    var at = 0
    for ((name, bytes) in files) {
        // at is the file's start within the joined stream: sizes 5, 6 and 3 give offsets 0, 5 and
        // 11.
        table.write(le(16).putInt(bytes.size).putInt(at).putShort(0).putShort(0).putShort(0).putShort(0x20).array())
        table.write(name.toByteArray() + 0)
        at += bytes.size
    }
    // The header written below comes to 44 bytes, so the file table starts at 44 and the data
    // blocks follow it directly.
    val dataAt = 44 + table.size()
    // Each block takes 8 header bytes plus its data, as written below; if this sum were short, the
    // buffer would overflow.
    val size = dataAt + blocks.sumOf { 8 + it.size }
    val out = le(size).put("MSCF".toByteArray()).putInt(0).putInt(size).putInt(0).putInt(44).putInt(0)
        .put(3).put(1).putShort(1).putShort(files.size.toShort()).putShort(0).putShort(0).putShort(0)
        .putInt(dataAt).putShort(blocks.size.toShort()).putShort(0).put(table.toByteArray())
    for (b in blocks) out.putInt(0).putShort(b.size.toShort()).putShort(b.size.toShort()).put(b)
    return out.array()
}

private fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

private fun utf16z(s: String) = (s + "\u0000").toByteArray(Charsets.UTF_16LE)

/**
 * Zero-pads so the next part starts at a multiple of 4 within this block's own output.
 */
private fun pad(out: ByteArrayOutputStream) { while (out.size() % 4 != 0) out.write(0) }

/**
 * Writes six placeholder bytes, then fills them with total length, value length and type once the
 * size is known. Children arrive already built, so nesting runs bottom-up. Example: key "040904b0"
 * takes 6 + 18 = 24 bytes, already aligned.
 */
private fun block(key: String, type: Int, value: ByteArray, children: List<ByteArray>, valueLength: Int = value.size): ByteArray {
    val out = ByteArrayOutputStream()
    out.write(ByteArray(6))
    out.write(utf16z(key)); pad(out)
    out.write(value); pad(out)
    children.forEach { out.write(it); pad(out) }
    val bytes = out.toByteArray()
    le(6).putShort(bytes.size.toShort()).putShort(valueLength.toShort()).putShort(type.toShort()).array().copyInto(bytes)
    return bytes
}
