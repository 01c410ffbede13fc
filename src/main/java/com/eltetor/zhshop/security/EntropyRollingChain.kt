package com.eltetor.zhshop.security

import android.content.Context
import java.security.MessageDigest

/**
 * 熵滚动链：各安全探针把结果滚动混入同一个 64 位状态，请求签名由该状态派生。
 * 一旦被 poison 便不可恢复，之后的签名都带有中毒标记，服务端可据此识别被篡改的客户端。
 */
object EntropyRollingChain {

    private var state = 0x6A09E667F3BCC908L
    private var probeCount = 0
    @Volatile
    private var poisoned = false

    /** 探针反馈：probeId 标识来源，value 为探针结果 */
    @Synchronized
    fun feedProbe(probeId: Int, value: Long) {
        // Rotation plus the probeId offset makes the result depend on feed order. The
        // multiplication wraps silently on overflow.
        state = java.lang.Long.rotateLeft(state xor (value * 0x9E3779B97F4A7C15uL.toLong()), 13) + probeId
        probeCount++
    }

    /** 标记链已中毒（单向，不可撤销） */
    fun poison() {
        poisoned = true
    }

    fun isPoisoned(): Boolean = poisoned

    /** 当前链状态的摘要，供完整性凭证使用 */
    @Synchronized
    fun digest(salt: Long): String =
        sha256Hex("$state:$probeCount:$poisoned:$salt")

    /**
     * 计算请求签名（X-Client-Signature）：方法、路径、时间戳、随机数、请求体摘要与链状态共同参与。
     */
    fun computeRequestSignature(
        method: String,
        encodedPath: String,
        timestamp: Long,
        nonce: String,
        body: ByteArray?,
        context: Context
    ): String {
        // A null body gives an empty bodyHash. ISO_8859_1 maps each byte to one char, and
        // toByteArray re-encodes it as UTF-8 before hashing.
        val bodyHash = body?.let { sha256Hex(String(it, Charsets.ISO_8859_1)) }.orEmpty()
        val signature = sha256Hex(
            listOf(method.uppercase(), encodedPath, timestamp, nonce, bodyHash, context.packageName, digest(timestamp))
                .joinToString("\n")
        )
        // Nothing resets poisoned, so every later signature carries this prefix.
        return if (poisoned) "p.$signature" else signature
    }

    private fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
