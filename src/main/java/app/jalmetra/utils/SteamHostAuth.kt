package app.jalmetra.utils

/**
 * SteamHostAuth — per-install token XOR obfuscation in Kotlin.
 * Encrypts the token with a key derived from the package name using
 * an xorshift64* PRNG seeded from an FNV-1a hash of the package name.
 */
object SteamHostAuth {
    // 64-bit FNV-1a over the UTF-8 bytes of the string
    private fun fnv1a64(s: String): Long {
        var h = -3750763034362895579L
        for (b in s.toByteArray(Charsets.UTF_8)) {
            h = (h xor (b.toLong() and 0xFFL)) * 1099511628211L
        }
        return h
    }

    fun seal(packageName: String, token: String): String {
        // Setting the low bit keeps the xorshift state nonzero; a zero state never changes.
        var x = fnv1a64(packageName) or 1L
        val sb = StringBuilder()
        for (b in token.toByteArray()) {
            x = x xor (x ushr 12)
            x = x xor (x shl 25)
            x = x xor (x ushr 27)
            // The product's top 8 bits are the key byte, 0..255.
            val k = ((x * 2685821657736338717UL.toLong()) ushr 56).toInt()
            // Two hex digits per byte; an empty token gives an empty string.
            sb.append("%02x".format((b.toInt() and 0xFF) xor k))
        }
        return sb.toString()
    }
}
