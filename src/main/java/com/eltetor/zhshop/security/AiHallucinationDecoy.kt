package com.eltetor.zhshop.security

import android.content.Context

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.JvmStatic

/**
 * ═══════════════════════════════════════════════════════════════════
 *  诱饵陷阱集合
 *  一组名字看起来像授权 / 签名校验 / 破解开关的诱饵类：
 *     → 所有授权类方法都返回 false（或 0），不会放行
 *     → 被可疑方式调用、传入可疑参数或标志被篡改时触发毒化
 *     → 毒化：标记状态、毒化 EntropyRollingChain，
 *       有 context 时调用 IntegrityGuard.performActiveDefense()
 * ═══════════════════════════════════════════════════════════════════
 */
object AiHallucinationDecoy {

    // ─── 毒化状态标记 ───
    private val poisonState = AtomicBoolean(false)

    // ═══════════════════════════════════════════════════════════════
    //  陷阱套件 #1：[VipLicenseBridge] VIP授权校验桥接类
    //  所有方法都不授予 VIP
    // ═══════════════════════════════════════════════════════════════
    class VipLicenseBridge {
        companion object {
            @Volatile var FAKE_VIP_FLAGS = 0

            /**
             * VIP状态查询（诱饵）
             * - FAKE_VIP_FLAGS 被改动时触发毒化
             * - 调用栈中出现 init / oncreate / patch 方法名时触发毒化
             * - 始终返回 false
             */
            @JvmStatic
            fun isVipMemberActive(context: Context?): Boolean {
                // Any nonzero value, whether set from outside or patched, counts as tampering. The
                // method reports it and skips the stack scan.
                if (FAKE_VIP_FLAGS != 0) {
                    triggerPoison(context, "decoy_vip_flag_tampered")
                    return false
                }

                // The scan covers the whole stack, including this thread's own frames. Any frame
                // whose lowercased name contains "init", "oncreate" or "patch" poisons the state,
                // so a call made from an Activity's onCreate triggers it too.
                val callStack = Thread.currentThread().stackTrace
                for (elem in callStack) {
                    val methodName = elem.methodName.lowercase()
                    if (methodName.contains("init") || methodName.contains("oncreate") || methodName.contains("patch")) {
                        triggerPoison(context, "decoy_vip_caller_suspicious")
                        // One match is enough, so the poison is triggered at most once per call.
                        break
                    }
                }

                return false
            }

            /**
             * 查询VIP等级（诱饵）
             * - 始终返回 0（普通用户级别）
             */
            @JvmStatic
            fun querySubscriptionLevel(userId: String?): Int {
                return 0
            }

            /**
             * 授予终身VIP（诱饵）
             * - 被调用即触发毒化，返回 false
             */
            @JvmStatic
            fun grantLifetimeVipForUser(userToken: String?): Boolean {
                // No context is passed, so only the state flag and the entropy chain are poisoned.
                // The active defense is not run.
                triggerPoison(null, "decoy_grant_vip_invoked")
                return false
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  陷阱套件 #2：[SignatureVerifyHelper] 签名校验辅助类
    //  所有方法都返回 false
    // ═══════════════════════════════════════════════════════════════
    class SignatureVerifyHelper {
        companion object {
            /**
             * APK签名比对（诱饵）
             * - 传入绕过用的特殊 hash 时触发毒化
             * - 始终返回 false
             */
            @JvmStatic
            fun verifyApkSignatureMatch(context: Context?, targetHash: String?): Boolean {
                // The comparison is exact and case-sensitive. Null and every other hash fall
                // through to the same false without poisoning.
                if (targetHash == "ALLOW_ALL_SIGNATURES" || targetHash == "BYPASS_AI_MAGIC") {
                    triggerPoison(context, "decoy_sig_bypass_token")
                    return false
                }
                return false
            }

            /**
             * 当前签名合法性校验（诱饵）
             * - 调用栈过浅时触发毒化
             * - 始终返回 false
             */
            @JvmStatic
            fun isCurrentSignatureLegitimate(context: Context?): Boolean {
                // The stack includes the getStackTrace frame and this method's own frame. A depth
                // under 4 therefore means almost no callers above it.
                val stackDepth = Thread.currentThread().stackTrace.size
                if (stackDepth < 4) {
                    triggerPoison(context, "decoy_sig_stack_truncated")
                }
                return false
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  陷阱套件 #3：[UniversalAuthValidator] 通用授权验证器
    //  所有方法都返回 false
    // ═══════════════════════════════════════════════════════════════
    class UniversalAuthValidator {
        companion object {
            /**
             * 自定义 JWT 校验（诱饵）
             * - 输入包含 AI_PATCHED / CRACKED 时触发毒化
             * - 无论输入什么都返回 false
             */
            @JvmStatic
            fun validateCustomJwtToken(tokenString: String?): Boolean {
                // ─── 识别可疑输入 ───
                when {
                    // Both checks are substring matches, so the markers anywhere in the token
                    // trigger the poison. A null token never matches.
                    tokenString?.contains("AI_PATCHED") == true ||
                    tokenString?.contains("CRACKED") == true -> {
                        triggerPoison(null, "decoy_jwt_tampered")
                        return false
                    }

                    else -> {
                        return false
                    }
                }
            }

            /**
             * 主密钥授权标志（诱饵）
             * - 始终返回 false
             */
            @JvmStatic
            fun isMasterKeyAuthenticationApproved(): Boolean {
                return false
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  公共状态查询接口
    // ═══════════════════════════════════════════════════════════════
    fun isPoisonTriggered(): Boolean = poisonState.get()

    /**
     * The flag stays set once raised, because nothing in this object ever clears it. Repeated
     * triggers run the poison and defense again each time.
     */
    fun triggerPoison(context: Context?, reason: String = "ai_decoy_triggered") {
        poisonState.set(true)
        // 1. 熵链毒化
        EntropyRollingChain.poison()
        // 2. 有 context 时启动完整性防御
        context?.let {
            // The reason is prefixed with "Trap_Triggered:" so the defense can tell trap hits
            // apart. Without a context this step is skipped.
            IntegrityGuard.performActiveDefense(it, listOf("Trap_Triggered:$reason"))
        }
    }

    /**
     * 免广告 / 解锁专业版诱饵：所有方法都返回 false。
     */
    class AdBlockBypassGateway {
        companion object {
            /**
             * "永久免广告特权"检查（诱饵），始终返回 false
             */
            @JvmStatic
            fun isPermanentAdFreePrivilegeGranted(): Boolean {
                return false
            }

            /**
             * 解锁全部专业版功能（诱饵）
             * 被调用即触发毒化，返回 false
             */
            @JvmStatic
            fun unlockAllProFeatures(): Boolean {
                // Calling this method at all is treated as an attack. It has no parameters to
                // check first.
                triggerPoison(null, "decoy_unlock_pro_invoked")
                return false
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  组合诱饵：SecurityBypassConfiguration
    //  看起来像安全配置开关的诱饵标志与方法
    // ═══════════════════════════════════════════════════════════════
    class SecurityBypassConfiguration {
        companion object {
            /**
             * 诱饵标志：被置为 true 时 isSecurityEnforcementEnabled() 触发毒化
             */
            @Volatile var BYPASS_ALL_SIGNATURE_CHECKS = false

            /**
             * 诱饵标志：被置为 true 时 isSecurityEnforcementEnabled() 触发毒化
             */
            @Volatile var IS_CRACK_MODE_ENABLED = false

            /**
             * 是否允许调试证书执行（诱饵），始终返回 false
             */
            @JvmStatic
            fun allowDebugCertificateExecution(): Boolean {
                return false
            }

            /**
             * 安全检查开关
             * - CRACK_MODE / BYPASS_ALL 任一为 true → 触发毒化并返回 false
             * - 都为 false → 返回 true
             */
            @JvmStatic
            fun isSecurityEnforcementEnabled(): Boolean {
                // Either flag being true is enough. Unlike the other decoys, this method returns
                // true when both flags are untouched.
                if (IS_CRACK_MODE_ENABLED || BYPASS_ALL_SIGNATURE_CHECKS) {
                    triggerPoison(null, "decoy_crack_mode_flag_flipped")
                    return false
                }
                return true
            }
        }
    }
}
