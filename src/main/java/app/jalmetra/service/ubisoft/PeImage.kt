package app.jalmetra.service.ubisoft

import app.jalmetra.service.ubisoft.NsisReader.Companion.u16
import app.jalmetra.service.ubisoft.NsisReader.Companion.u32

/**
 * The parts of a Windows PE image read here: the target machine, whether
 * this is a DLL, and the image's internal name (export directory name).
 */
data class PeImage(val machine: Int, val isDll: Boolean, val exportName: String?) {
  companion object {
    /** IMAGE_FILE_MACHINE_* values. */
    const val MACHINE_X86 = 0x014C
    const val MACHINE_X64 = 0x8664

    fun parse(d: ByteArray): PeImage {
      // Needs more than the 0x40-byte DOS header and the "MZ" magic at the start.
      check(d.size > 0x40 && d[0].toInt() == 'M'.code && d[1].toInt() == 'Z'.code) { "not a PE file" }
      val pe = u32(d, 0x3C).toInt()
      // The offset must leave room for the 4-byte "PE\0\0" signature, the 20-byte COFF header and
      // the 2-byte optional-header magic.
      check(pe in 0x40..d.size - 26 && u32(d, pe) == 0x00004550L) { "no PE signature" }
      val machine = u16(d, pe + 4)
      val sections = u16(d, pe + 6)
      val optSize = u16(d, pe + 20)
      val characteristics = u16(d, pe + 22)
      val opt = pe + 24
      // Data directories begin after the standard and Windows-specific fields, which are 16 bytes
      // longer in PE32+.
      val dirsOff = when (u16(d, opt)) {
        0x10B -> opt + 96   // PE32
        0x20B -> opt + 112  // PE32+
        else -> error("unknown optional header")
      }
      // The export directory is data directory 0. A short optional header may omit it, and 0 then
      // means no exports.
      val exportRva = if (dirsOff + 8 <= opt + optSize && dirsOff + 8 <= d.size) u32(d, dirsOff) else 0L
      val table = opt + optSize
      check(table + sections * 40 <= d.size) { "truncated section table" }

      fun rvaToOffset(rva: Long): Int? {
        for (i in 0 until sections) {
          val s = table + i * 40
          val vsize = u32(d, s + 8)
          val vaddr = u32(d, s + 12)
          val rsize = u32(d, s + 16)
          val rptr = u32(d, s + 20)
          // Covering max(virtual, raw) size also maps sections whose virtual size is 0.
          if (rva >= vaddr && rva < vaddr + maxOf(vsize, rsize)) {
            val off = rptr + (rva - vaddr)
            return if (off in 0 until d.size) off.toInt() else null
          }
        }
        return null
      }

      var exportName: String? = null
      if (exportRva != 0L) {
        val ed = rvaToOffset(exportRva)
        if (ed != null && ed + 16 <= d.size) {
          // The Name RVA sits at offset 12 of the export directory.
          rvaToOffset(u32(d, ed + 12))?.let { no ->
            var end = no
            // A name with no NUL terminator runs to the end of the file.
            while (end < d.size && d[end].toInt() != 0) end++
            exportName = String(d, no, end - no, Charsets.US_ASCII)
          }
        }
      }
      // 0x2000 is IMAGE_FILE_DLL.
      return PeImage(machine, characteristics and 0x2000 != 0, exportName)
    }
  }
}
