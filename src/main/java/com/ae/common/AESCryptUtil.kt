/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, carrying ciphertext as
 * unwrapped Base64 text. Each public method hashes the passphrase into a key with generateKey,
 * then hands it, IV_BYTES and the bytes to a private overload that builds a new Cipher. A string
 * round-trips only when both sides use the same passphrase.
 */
package com.ae.common

import android.util.Base64
import java.io.UnsupportedEncodingException
import java.security.GeneralSecurityException
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AESCryptUtil {
    private const val HASH_ALGORITHM: String = "SHA-256"
    private const val AES_MODE: String = "AES/CBC/PKCS5Padding"
    /**
     * Sixteen bytes, matching the AES block size that IvParameterSpec needs for CBC; encrypt and
     * decrypt must share it.
     */
    private val IV_BYTES = byteArrayOf(
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0
    )
    private const val CHARSET: String = "UTF-8"
    private const val CIPHER: String = "AES"

    fun encrypt(message: String, key: String): String {
        try {
            val key = generateKey(key)
            val encryptedData = encrypt(key, IV_BYTES, message.toByteArray(charset(CHARSET)))
            return Base64.encodeToString(encryptedData, Base64.NO_WRAP)
        } catch (uee: UnsupportedEncodingException) {
            // Rewraps charset failures, so callers only need to handle GeneralSecurityException
            // from this path.
            throw GeneralSecurityException(uee)
        }
    }

    fun decrypt(encodeStr: String, key: String): String {
        try {
            val key = generateKey(key)
            val decodedData = Base64.decode(encodeStr, Base64.NO_WRAP)
            val clearText = decrypt(key, IV_BYTES, decodedData)
            return String(clearText, charset(CHARSET))
        } catch (uee: UnsupportedEncodingException) {
            throw GeneralSecurityException(uee)
        }
    }

    /**
     * SHA-256 always yields 32 bytes, so any passphrase, whether short, long or empty, becomes a
     * 256-bit AES key, and the same text always gives the same key.
     */
    fun generateKey(key: String): SecretKeySpec {
        val sha = MessageDigest.getInstance(HASH_ALGORITHM)
        sha.update(key.toByteArray(charset(CHARSET)), 0, key.toByteArray(charset(CHARSET)).size)
        val keyBytes = sha.digest()
        return SecretKeySpec(keyBytes, CIPHER)
    }

    private fun encrypt(key: SecretKeySpec, iv: ByteArray, message: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(AES_MODE)
        val ivParams = IvParameterSpec(iv)

        cipher.init(Cipher.ENCRYPT_MODE, key, ivParams)
        return cipher.doFinal(message)
    }


    /**
     * A wrong key or altered ciphertext usually makes doFinal throw a padding error instead of
     * returning garbage.
     */
    private fun decrypt(key: SecretKeySpec, iv: ByteArray, decodedCipherText: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(AES_MODE)
        val ivParams = IvParameterSpec(iv)

        cipher.init(Cipher.DECRYPT_MODE, key, ivParams)
        return cipher.doFinal(decodedCipherText)
    }
}
