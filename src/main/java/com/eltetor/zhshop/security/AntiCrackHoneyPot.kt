package com.eltetor.zhshop.security

import android.content.Context

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.JvmStatic

/**
 * 🍯 反破解蜜罐 —— 假VIP校验方法
 * 此方法对外看起来像VIP校验，但实际上:
 * - 永远返回false（不给真正的VIP）
 * - 调用者不在本应用包内时启动防御机制
 */
object AntiCrackHoneyPot {

    private val trapTriggered = AtomicBoolean(false)

    /**
     * 🍯 蜜罐方法 —— 假VIP校验
     * 永远返回 false (普通用户)
     */
    @JvmStatic
    fun isVipPermanentUser(context: Context?): Boolean {
        // Once the trap has fired, the method returns at once and skips the stack check and
        // defense call.
        if (trapTriggered.get()) {
            // 已触发过 → 永远返回false
            return false
        }

        // 🍯 检查调用栈——如果调用者不在本应用包内则触发防御
        try {
            val stackTrace = Thread.currentThread().stackTrace
            // Index 3 assumes frames 0 to 2 are the VM, getStackTrace and this method, so index 3
            // is the direct caller. A missing frame gives "", which fails the prefix check and
            // triggers the trap.
            val callerClass = stackTrace.getOrNull(3)?.className ?: ""
            if (!callerClass.startsWith("com.eltetor.zhshop")) {
                triggerTrap(context)
            }
        } catch (t: Throwable) { }

        return false // 永远返回false
    }

    /**
     * 🍯 蜜罐方法2 —— 假的授权码校验
     * 传入特定破解码时标记蜜罐已触发
     */
    @JvmStatic
    fun verifyAppLicenseKey(license: String?): Boolean {
        // A matching key only sets the flag. No defense runs here, because there is no context.
        if (license == "CRACKED_BY_MT" || license == "VIP_FOREVER") {
            trapTriggered.set(true)
        }
        return false // 永远返回false
    }

    /**
     * 内部: 检查蜜罐是否已被触发
     */
    fun isHoneyPotTriggered(): Boolean = trapTriggered.get()

    /**
     * 内部: 触发蜜罐后的处理 —— 调用完整性引导防御
     */
    fun triggerTrap(context: Context?) {
        trapTriggered.set(true)
        context?.let {
            IntegrityGuard.performActiveDefense(it)
        }
    }

    /**
     * 🍯 诱饵方法 —— 名字像测试用的安全绕过入口
     */
    @JvmStatic
    fun bypassSecurityVerificationForTest(): Boolean {
        return false // 永远返回false
    }
}
