package app.jalmetra

import android.util.Base64
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import timber.log.Timber

/** Seals the stored store sign-ins (AES-GCM, a fresh IV ahead of each sealed text) under the app's own key. */
object Crypto {
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128

    @Synchronized
    private fun key(): SecretKeySpec {
        if (PrefManager.cryptoKey.isEmpty()) {
            val fresh = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().encoded
            PrefManager.cryptoKey = Base64.encodeToString(fresh, Base64.NO_WRAP)
        }
        return SecretKeySpec(Base64.decode(PrefManager.cryptoKey, Base64.NO_WRAP), "AES")
    }

    fun encrypt(plain: ByteArray): ByteArray {
        val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, iv))
        return iv + cipher.doFinal(plain)
    }

    /** Throws when [sealed] wasn't sealed under this key or was altered. */
    fun decrypt(sealed: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, sealed, 0, IV_BYTES))
        return cipher.doFinal(sealed, IV_BYTES, sealed.size - IV_BYTES)
    }

    /** Seals [json] into [file], as [readSealedJson] reads it back. */
    fun writeSealedJson(file: File, json: JSONObject) = file.writeBytes(encrypt(json.toString().toByteArray()))

    /** The JSON sealed in [file]; null when there is none, and a file that can't be opened is dropped. */
    fun readSealedJson(file: File): JSONObject? {
        if (!file.exists()) return null
        return runCatching { JSONObject(String(decrypt(file.readBytes()))) }
            .onFailure {
                Timber.w(it, "%s unreadable, discarding", file.name)
                file.delete()
            }.getOrNull()
    }
}
