package com.eltetor.zhshop.security

import android.content.Context
import java.io.File

/**
 * 完整性守卫：汇总各项安全探针，给出风险结论与完整性凭证（proofToken），并负责主动防御。
 */
object IntegrityGuard {

    /**
     * hasCriticalRisk：发现注入/调试/DEX 异常等严重风险；isSafe：没有任何风险项。
     * proofToken 由检查时刻的熵链状态签出，链在此后中毒或凭证过期即失效。
     */
    data class IntegrityResult(
        val hasCriticalRisk: Boolean,
        val isSafe: Boolean,
        val proofToken: String,
        val criticalReasons: List<String>,
        val warnings: List<String>
    )

    /**
     * A token older than this, or stamped later than now, fails isProofValid.
     */
    private const val PROOF_TTL_MS = 60_000L
    /**
     * getLiveIntegrityFactor reuses the last hook check's factor for up to this long before
     * running a new check.
     */
    private const val FACTOR_TTL_MS = 60_000L

    // 内存金丝雀：两份互为取反的值，被改写后不再匹配
    private var canary = System.nanoTime() xor 0x5DEECE66DL
    /**
     * The mirror holds the bitwise inverse, so quickCanaryCheck passes only while the two fields
     * still agree with each other.
     */
    private var canaryMirror = canary.inv()

    @Volatile
    private var cachedFactor = 0L
    @Volatile
    private var factorAt = 0L

    fun runFullCheck(context: Context): IntegrityResult {
        val critical = mutableListOf<String>()
        val warnings = mutableListOf<String>()

        val hook = AntiHookGuard.checkAll(context)
        if (hook.isHooked) critical.addAll(hook.issues.map { "hook:$it" })
        // Refreshing the factor here spares getLiveIntegrityFactor a second hook check within the
        // next FACTOR_TTL_MS.
        cachedFactor = hook.hookEntropyFactor
        factorAt = System.currentTimeMillis()

        val tracer = detectTracerPidQuick()
        if (tracer > 0) critical.add("tracer:$tracer")

        val dex = DexCodeHasher.calculateDexCrcSum(context)
        if (!dex.isIntact) critical.add("dex_not_intact")

        val memory = AntiMemoryDumpGuard.checkMemoryIntegrity(context)
        if (!memory.isClean) warnings.addAll(memory.issues.map { "memory:$it" })

        val emulator = AntiEmulatorGuard.checkEmulator(context)
        if (emulator.isEmulatorOrVirtual) warnings.addAll(emulator.suspiciousPoints.map { "emulator:$it" })

        val network = AntiNetworkSniffer.checkNetworkSecurity(context)
        if (!network.isSecure) warnings.addAll(network.detectedRisks.map { "network:$it" })

        // A broken canary counts as critical, while memory, emulator and network findings only add
        // warnings.
        if (!quickCanaryCheck(context)) critical.add("canary_broken")

        // isSafe also requires no warnings, so a false hasCriticalRisk does not imply a true
        // isSafe.
        return IntegrityResult(
            hasCriticalRisk = critical.isNotEmpty(),
            isSafe = critical.isEmpty() && warnings.isEmpty(),
            proofToken = issueProof(),
            criticalReasons = critical,
            warnings = warnings
        )
    }

    /** 签出凭证：签出时刻 + 当时的熵链摘要 */
    fun issueProof(): String {
        val issuedAt = System.currentTimeMillis()
        // Token shape is "<issuedAt>.<digest>", with the digest taken from the chain state at this
        // moment.
        return "$issuedAt.${EntropyRollingChain.digest(issuedAt)}"
    }

    /** 凭证只在签出后短时间内、且熵链未中毒时有效 */
    fun isProofValid(token: String): Boolean {
        // A token with no '.' or with a non-numeric prefix fails here.
        val issuedAt = token.substringBefore('.').toLongOrNull() ?: return false
        // The range check rejects both expired tokens and tokens stamped in the future.
        if (System.currentTimeMillis() - issuedAt !in 0..PROOF_TTL_MS) return false
        // Once the chain is poisoned, no token validates, including one issued before poisoning.
        if (EntropyRollingChain.isPoisoned()) return false
        return token.substringAfter('.') == EntropyRollingChain.digest(issuedAt)
    }

    /**
     * 主动防御：熵链中毒（此后所有请求签名带中毒标记），并把原因挂入待上报风险。
     */
    fun performActiveDefense(context: Context, reasons: List<String> = emptyList()) {
        EntropyRollingChain.poison()
        // An empty reason list still records one risk, "Active_Defense".
        SecurityReporter.addRisk(reasons.ifEmpty { listOf("Active_Defense") })
    }

    /** 页面级快速自检：内存金丝雀是否完好 */
    fun quickCanaryCheck(context: Context): Boolean = canary == canaryMirror.inv()

    /** /proc/self/status 中的 TracerPid，读取失败返回 0 */
    fun detectTracerPidQuick(): Int =
        runCatching {
            // Returns 0 when the line is missing or unparsable, or the file cannot be read, so 0
            // means either "not traced" or "unknown".
            File("/proc/self/status").useLines { lines ->
                lines.firstOrNull { it.startsWith("TracerPid:") }
                    ?.substringAfter(':')?.trim()?.toIntOrNull() ?: 0
            }
        }.getOrDefault(0)

    /** 请求头 X-Sec-Factor 的取值：最近一次注入检测的熵因子，过期后重新检测 */
    fun getLiveIntegrityFactor(context: Context): Long {
        // factorAt starts at 0, so the first call always runs a fresh hook check.
        if (System.currentTimeMillis() - factorAt > FACTOR_TTL_MS) {
            cachedFactor = AntiHookGuard.checkAll(context).hookEntropyFactor
            factorAt = System.currentTimeMillis()
        }
        return cachedFactor
    }
}
