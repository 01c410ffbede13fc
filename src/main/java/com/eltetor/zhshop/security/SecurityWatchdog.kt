package com.eltetor.zhshop.security

import android.content.Context
import java.util.concurrent.atomic.AtomicLong

/**
 * 安全看门狗：页面与网络请求在每次活动时 ping 一次；
 * 心跳由 TwinWatchdog 巡检，心跳期间发现调试器附加即触发防御。
 */
object SecurityWatchdog {

    private val lastPing = AtomicLong(0L)

    fun ping(context: Context) {
        val now = System.currentTimeMillis()
        // getAndSet records this ping before the check, so other pings within the same second skip
        // it. The first ping compares against 0 and always checks.
        val previous = lastPing.getAndSet(now)
        // 两次心跳之间至少间隔 1 秒才做一次调试器快检，避免每个请求都读 /proc
        if (now - previous >= 1_000L && IntegrityGuard.detectTracerPidQuick() > 0) {
            IntegrityGuard.performActiveDefense(context, listOf("Watchdog_Tracer"))
        }
    }

    fun lastPingAt(): Long = lastPing.get()
}
