/*
 * Encrypts strings with AES-CBC under a key made by hashing the package name, the device
 * ANDROID_ID and a fixed suffix with SHA-256, and decrypts them again. encrypt emits "ENC:"
 * followed by Base64 of a fresh 16-byte IV joined to the ciphertext. decrypt splits that layout
 * and hands it to tryDecryptWithKey, first with the current key and then with three older key
 * recipes in turn. Text without the prefix passes through decrypt unchanged, which also covers
 * text that encrypt returned as it was. The key is derived again on every call, with nothing
 * cached.
 */
package com.eltetor.zhshop.security

import android.content.Context
import android.provider.Settings
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 本地安全加解密存储仓库 (CryptoStorage)
 * 提供防明文存储的 AES 加密与解密功能。
 * 其底层密钥基于设备的 ANDROID_ID 及应用包名进行 SHA-256 生成，
 * 使存储数据仅在安装该 APP 且具备特定设备上可读。
 */
object CryptoStorage {
    private const val ALGORITHM_AES = "AES"
    private const val CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding"

    /**
     * 加密指定的敏感文本内容
     */
    fun encrypt(context: Context, plainText: String): String {
        // Blank input gets no ENC: prefix, so decrypt later hands it back unchanged.
        if (plainText.isBlank()) return plainText
        return try {
            // SHA-256 yields 32 bytes, so the cipher runs as AES-256.
            val keyBytes = deriveKey(context)

            val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
            val iv = ByteArray(16)
            // A new random IV on each call makes the same text encrypt differently every time, and
            // because decrypt needs this IV it is stored in front of the ciphertext.
            SecureRandom().nextBytes(iv)
            val ivSpec = IvParameterSpec(iv)
            val keySpec = SecretKeySpec(keyBytes, ALGORITHM_AES)

            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)
            val encryptedData = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))

            // 将 IV 与密文拼接为 IV + ENCRYPTED_DATA，并用 Base64 序列化后增加 ENC: 标识
            val combined = ByteArray(iv.size + encryptedData.size)
            // Bytes 0 to 15 hold the IV and the rest is ciphertext. For example, 5 bytes of UTF-8
            // text pad to one 16-byte block, giving 32 bytes before Base64.
            System.arraycopy(iv, 0, combined, 0, iv.size)
            System.arraycopy(encryptedData, 0, combined, iv.size, encryptedData.size)

            "ENC:" + Base64.encodeToString(combined, Base64.NO_WRAP)
        } catch (exception: Exception) {
            plainText // 加密失败时返回原文，不中断正常业务
        }
    }

    /**
     * 推导密钥：包名、ANDROID_ID 与固定后缀拼接后做 SHA-256
     */
    private fun deriveKey(context: Context): ByteArray {
        val androidId = getAndroidId(context)
        // Changing any part of this string changes the key, so existing ENC: values would then
        // fail the first attempt in decrypt.
        val raw = "${context.packageName}_${androidId}_zhshop_sec_store_v6"
        return MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
    }

    /**
     * 安全获取设备 ANDROID_ID，失败时返回空串
     */
    private fun getAndroidId(context: Context): String {
        return try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (t: Throwable) {
            // A null result or a thrown error both end as an empty string, so key derivation still
            // goes ahead.
            null
        } ?: ""
    }

    /**
     * 解密提取明文。兼容旧样式密钥加密的密文
     */
    fun decrypt(context: Context, cipherText: String?): String? {
        // Null and blank values come back unchanged, and so does any text without the prefix,
        // which is treated as never encrypted.
        if (cipherText.isNullOrBlank()) return cipherText
        if (!cipherText.startsWith("ENC:")) {
            return cipherText
        }

        val base64Data = cipherText.substring(4)
        val combined = try {
            Base64.decode(base64Data, Base64.NO_WRAP)
        } catch (t: Throwable) {
            null
        } ?: return null
        // At least one byte must follow the IV. A payload of 16 bytes or fewer, like Base64 that
        // cannot be decoded, yields null rather than the input.
        if (combined.size <= 16) return null

        val iv = ByteArray(16)
        val encryptedData = ByteArray(combined.size - 16)
        System.arraycopy(combined, 0, iv, 0, 16)
        System.arraycopy(combined, 16, encryptedData, 0, encryptedData.size)

        // 1. 尝试使用当前的主密钥解密
        val primaryKey = deriveKey(context)
        val decrypted = tryDecryptWithKey(primaryKey, iv, encryptedData)
        if (decrypted != null) return decrypted

        // 2. 尝试使用旧版备选密钥解密
        val androidId = getAndroidId(context)
        val legacySecondaryKeyRaw = "${context.packageName}_${androidId}_zhshop_sec_v5"
        val secondaryKey = MessageDigest.getInstance("SHA-256").digest(legacySecondaryKeyRaw.toByteArray(Charsets.UTF_8))
        val decrypted2 = tryDecryptWithKey(secondaryKey, iv, encryptedData)
        if (decrypted2 != null) return decrypted2

        // 3. 尝试使用包名与 ANDROID_ID 拼接的旧密钥解密
        val legacyThirdKeyRaw = "${context.packageName}_${androidId}"
        val thirdKey = MessageDigest.getInstance("SHA-256").digest(legacyThirdKeyRaw.toByteArray(Charsets.UTF_8))
        val decrypted3 = tryDecryptWithKey(thirdKey, iv, encryptedData)
        if (decrypted3 != null) return decrypted3

        // 4. 尝试使用仅依赖包名的旧样式密钥解密
        val legacyRaw = "zhshop_local_keystore_default_${context.packageName}"
        val legacyKey = MessageDigest.getInstance("SHA-256").digest(legacyRaw.toByteArray(Charsets.UTF_8))
        val decrypted4 = tryDecryptWithKey(legacyKey, iv, encryptedData)
        if (decrypted4 != null) return decrypted4

        // Null means none of the four keys decrypted the data.
        return null
    }

    /**
     * 校验特定密钥是否可成功解出明文
     */
    private fun tryDecryptWithKey(key: ByteArray, iv: ByteArray, encryptedData: ByteArray): String? {
        // Any failure, such as a padding error under a wrong key, becomes null so that decrypt can
        // move on to the next key.
        return try {
            val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
            val ivSpec = IvParameterSpec(iv)
            val keySpec = SecretKeySpec(key, ALGORITHM_AES)
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
            String(cipher.doFinal(encryptedData), Charsets.UTF_8)
        } catch (t: Throwable) {
            null
        }
    }
}
