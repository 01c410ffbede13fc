package com.eltetor.zhshop.security

import android.content.Context

/**
 * 双生看门狗：两个守护线程互相监视，任一线程消失时由另一个重新拉起；
 * 每轮巡检调试器附加状态，发现即触发防御。start 可重复调用。
 */
object TwinWatchdog {

    private const val INTERVAL_MS = 5_000L
    /**
     * One slot per twin. start refills only the slots whose thread is null or no longer alive.
     */
    private val twins = arrayOfNulls<Thread>(2)

    @Synchronized
    fun start(context: Context) {
        // The long-lived threads keep only the application context, so no Activity is held.
        val appContext = context.applicationContext ?: context
        for (i in twins.indices) {
            if (twins[i]?.isAlive != true) twins[i] = spawn(i, appContext)
        }
    }

    private fun spawn(index: Int, context: Context): Thread =
        Thread({
            // An interrupt ends this thread, and the other twin respawns it on its next round.
            try {
                // Each round sleeps, checks for a tracer, and then calls start. start is
                // synchronized, so both twins can call it at once without spawning duplicates.
                while (true) {
                    Thread.sleep(INTERVAL_MS)
                    if (IntegrityGuard.detectTracerPidQuick() > 0) {
                        IntegrityGuard.performActiveDefense(context, listOf("Twin_Tracer"))
                    }
                    // 另一只看门狗已不在时重新拉起
                    start(context)
                }
            } catch (_: InterruptedException) {
            }
        }, "zh-twin-$index").apply {
            // Daemon threads do not hold the process open.
            isDaemon = true
            start()
        }
}
