/*
 * Summarises the APK's classes*.dex entries by reading each entry's stored CRC32 and size from the
 * zip directory through ZipFile and folding them into one rolling 64-bit value. When at least one
 * dex entry exists the value goes to EntropyRollingChain.feedProbe. EntropyRollingChain.poison is
 * called when no dex entry is found or anything throws. Because of the rotation, the result
 * depends on the order of the entries as well as on each CRC and size.
 */
package com.eltetor.zhshop.security

import android.content.Context
import java.io.File
import java.util.zip.ZipFile

/**
 * DEX 完整性校验 (DexCodeHasher)
 * 读取 APK 中 classes*.dex 条目的 CRC32 与大小进行滚动累算，不读取 DEX 内容本身。
 */
object DexCodeHasher {

    data class DexCheckResult(
        val isIntact: Boolean,
        val dexCrcSum: Long,
        val dexCount: Int
    )

    /**
     * 计算 DEX 条目的 CRC 汇总，并将结果反馈给 EntropyRollingChain
     */
    fun calculateDexCrcSum(context: Context): DexCheckResult {
        return try {
            val apkPath = context.packageCodePath
            // A missing path or an unreadable file returns 0xDEADBEEF with a count of zero, and
            // unlike the later failure paths it makes no EntropyRollingChain call.
            if (apkPath.isNullOrBlank()) {
                // 无法获取 APK 路径
                return DexCheckResult(false, 0xDEADBEEF, 0)
            }

            val apkFile = File(apkPath)
            if (!apkFile.exists() || !apkFile.canRead()) {
                return DexCheckResult(false, 0xDEADBEEF, 0)
            }

            var crcSum = 0L
            var dexCount = 0

            // 通过 ZipFile 枚举包内 classes*.dex 条目
            ZipFile(apkFile).use { zipFile ->
                val entries = zipFile.entries()
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    val name = entry.name
                    // 检索主包及其他分 dex 文件
                    if (name.startsWith("classes") && name.endsWith(".dex")) {
                        dexCount++
                        // 累加 CRC32 并结合文件大小参与滚动累算
                        val crc = entry.crc
                        val size = entry.size
                        // Starting from crcSum 0, an entry with crc 0x1234 and size 0x10 gives (0
                        // xor 0x1234) + 0x10 = 0x1244, which rotates left by 5 bits to 0x24880;
                        // the next entry starts from that value.
                        crcSum = java.lang.Long.rotateLeft((crcSum xor crc) + size, 5)
                    }
                }
            }

            // isIntact only reports that some dex entry was found, since the sum is not compared
            // with any expected value here.
            if (dexCount > 0) {
                EntropyRollingChain.feedProbe(0x0101, crcSum)
                DexCheckResult(true, crcSum, dexCount)
            } else {
                EntropyRollingChain.poison()
                DexCheckResult(false, crcSum, dexCount)
            }
        } catch (e: Throwable) {
            EntropyRollingChain.poison()
            DexCheckResult(false, 0xDEADBEEF, 0)
        }
    }
}
