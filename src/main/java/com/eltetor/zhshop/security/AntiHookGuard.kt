/*
 * Runs a fixed series of in-process checks for hooking and instrumentation tools and folds the
 * outcome into a HookCheckResult. checkAll is the only caller of the private detectors: it runs
 * each in turn and concatenates their issue strings in call order, and any issue at all marks the
 * result as hooked. Each detector catches its own exceptions and returns whatever it gathered, so
 * an unreadable /proc file or a failed reflection call yields fewer issues rather than an error.
 * The outcome is also pushed into EntropyRollingChain, which is poisoned when hooked and fed a
 * probe otherwise. executeFatalCascade is a separate call that poisons the chain and then tears
 * the process down from a background thread.
 */
package com.eltetor.zhshop.security

import android.content.Context
import android.os.Process
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.lang.reflect.Modifier
import java.net.InetSocketAddress
import java.net.Socket

object AntiHookGuard {

    /**
     * hookEntropyFactor defaults to zero; checkAll fills it with the value built from the first
     * two detectors' issue counts.
     */
    data class HookCheckResult(val isHooked: Boolean, val issues: List<String>, val hookEntropyFactor: Long = 0x0L)

    fun checkAll(context: Context): HookCheckResult {
        val issues = mutableListOf<String>()

        val mapsIssues = detectMemoryMaps()
        issues.addAll(mapsIssues)
        /**
         * The map count is at most 3 and the stack count at most 1, so shifting them to bit 24 and
         * bit 16 keeps them from overlapping. For example, two map hits flip 0x02000000 in the
         * constant.
         */
        val t1_n = 0x3C6EF372L xor (mapsIssues.size.toLong() shl 24)

        val stackIssues = detectStackTraceHooks()
        issues.addAll(stackIssues)
        val t2_n = t1_n xor (stackIssues.size.toLong() shl 16)

        issues.addAll(detectHookClasses())
        issues.addAll(detectFridaNetworkPorts())
        issues.addAll(detectFridaThreads())
        issues.addAll(verifyMethodModifiers())

        val hookedFlag = issues.isNotEmpty()
        /**
         * Both branches return t2_n, since XOR with zero changes nothing; only the side effect on
         * EntropyRollingChain differs.
         */
        val finalFactor = if (hookedFlag) {
            EntropyRollingChain.poison()
            t2_n xor 0x0L
        } else {
            // Mixing in the current time makes the value fed to the chain differ on each clean
            // call.
            val clean_salt = System.currentTimeMillis() xor t2_n
            EntropyRollingChain.feedProbe(0x102, clean_salt)
            t2_n
        }

        return HookCheckResult(hookedFlag, issues, finalFactor)
    }

    private fun detectMemoryMaps(): List<String> {
        val issues = mutableListOf<String>()

        try {
            val mapsFile = File("/proc/self/maps")
            if (!mapsFile.exists() || !mapsFile.canRead()) return issues

            var count = 0
            BufferedReader(FileReader(mapsFile), 2048).use { reader ->
                while (true) {
                    val ln = reader.readLine() ?: break
                    val normalized = ln.lowercase()
                    // The list is rebuilt for every line. Matching is a plain substring test on
                    // the lowercased line, so one line can report several patterns.
                    val indicators = listOf("frida", "gum-js", "gadget", "libxposed", "sandhook", "substrate", "riru", "zygisk", "lspd", "dexposed", "epic", "edxp", "whale", "dobby", "pine", "memtrack_real", "linjector", "gdbserver", "lldb")
                    for (pattern in indicators) {
                        if (normalized.contains(pattern)) {
                            issues.add("hook_map_detected:$pattern")
                            // Scanning stops after three hits in total, across all lines and
                            // patterns. The same pattern can repeat if it appears on several
                            // lines.
                            if (++count >= 0x3) break
                        }
                    }
                    if (count >= 0x3) break
                }
            }
        } catch (e: Throwable) {

        }
        return issues
    }

    private fun detectStackTraceHooks(): List<String> {
        val issues = mutableListOf<String>()
        // The exception is never thrown; it only captures the current call stack, so the trace
        // covers whoever called checkAll.
        val dummyException = Exception("AntiHookStackProbe")
        val stackElements = dummyException.stackTrace

        val legitPackages = listOf("com.eltetor.zhshop")
        val tamperedPackages = listOf("de.robv.android.xposed", "org.meowcat.edxposed", "org.lsposed", "com.saurik.substrate", "com.swift.sandhook", "top.canyie.pine", "me.weishu.epic", "com.elderdrivers.riru")

        outer@ for (element in stackElements) {
            val className = element.className.lowercase()
            for (toxic in tamperedPackages) {
                if (className.contains(toxic)) {
                    // A frame whose class name also contains the app's own package is not flagged.
                    val isLegit = legitPackages.any { className.contains(it) }
                    if (!isLegit) {
                        issues.add("hook_stack_found:${element.className}")
                        // The labelled break ends the whole scan at the first flagged frame, so
                        // this detector returns at most one issue.
                        break@outer
                    }
                }
            }
        }
        return issues
    }

    private fun detectHookClasses(): List<String> {
        val issues = mutableListOf<String>()
        val targetClasses = listOf(
            "de.robv.android.xposed.XposedBridge",
            "de.robv.android.xposed.XposedHelpers",
            "com.swift.sandhook.SandHook",
            "top.canyie.pine.Pine",
            "me.weishu.epic.art.Epic",
            "org.lsposed.lspd.core.Startup"
        )
        for (clsName in targetClasses) {
            try {
                // If the class loads, it is reachable from this class loader.
                // ClassNotFoundException or any other failure counts as absent.
                Class.forName(clsName)
                issues.add("hook_class_present:$clsName")
            } catch (e: Throwable) {

            }
        }
        return issues
    }

    private fun detectFridaNetworkPorts(): List<String> {
        val issues = mutableListOf<String>()
        val targetFiles = arrayOf(File("/proc/net/tcp"), File("/proc/net/tcp6"))
        val fridaPorts = listOf("69A2", "5D8A", "69A3", "0539", "115C")

        try {
            for (file in targetFiles) {
                if (!file.exists() || !file.canRead()) continue
                // Every matching line adds an issue, so a port listed in both files or on several
                // sockets is reported more than once. The inner break only skips the remaining
                // ports for that line.
                BufferedReader(FileReader(file), 1024).use { reader ->
                    reader.lineSequence().forEach { line ->
                        for (port in fridaPorts) {
                            // socket state 0A is LISTEN
                            if (line.contains(":$port") && line.contains(" 0A ")) {
                                issues.add("frida_kernel_tcp_port:$port")
                                break
                            }
                        }
                    }
                }
            }
        } catch (e: Throwable) {

        }

        // A direct TCP connect to localhost is then tried on two ports, with a 0x23 ms timeout per
        // attempt. A refusal or timeout throws and is ignored, so only a completed connect adds an
        // issue.
        val scanPorts = intArrayOf(0x69A2, 0x5D8A)
        for (port in scanPorts) {
            try {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress("127.0.0.1", port), 0x23)
                    issues.add("frida_port_live:$port")
                }
            } catch (e: Throwable) {

            }
        }
        return issues
    }

    private fun detectFridaThreads(): List<String> {
        val issues = mutableListOf<String>()
        try {
            val taskDir = File("/proc/self/task")
            if (!taskDir.exists() || !taskDir.isDirectory) return issues

            // listFiles returns null when the directory can't be listed, and then no thread is
            // checked.
            taskDir.listFiles()?.forEach { threadDir ->
                val commFile = File(threadDir, "comm")
                if (commFile.exists() && commFile.canRead()) {
                    val commStr = commFile.readText().trim().lowercase()
                    val fridaThreadPrefixes = listOf("gmain", "gdbus", "gum-js-loop", "pool-frida", "frida-gadget", "leak-hunter")
                    // comm holds the thread name, and a substring match against any entry flags
                    // that thread. Every matching thread adds its own issue.
                    if (fridaThreadPrefixes.any { commStr.contains(it) }) {
                        issues.add("frida_thread_found:$commStr")
                    }
                }
            }
        } catch (e: Throwable) {

        }
        return issues
    }

    private fun verifyMethodModifiers(): List<String> {
        val issues = mutableListOf<String>()
        try {
            // Both lookups share one try, so if the first method can't be found, the second is
            // never checked.
            val method1 = IntegrityGuard::class.java.getDeclaredMethod("quickCanaryCheck", Context::class.java)
            if (Modifier.isNative(method1.modifiers)) {
                issues.add("canary_method_hooked_native")
            }

            val method2 = CryptoStorage::class.java.getDeclaredMethod("decrypt", Context::class.java, String::class.java)
            if (Modifier.isNative(method2.modifiers)) {
                issues.add("crypto_method_hooked_native")
            }
        } catch (e: Throwable) {

        }
        return issues
    }

    /**
     * The method returns right after starting the thread, so the caller keeps running until the
     * thread's steps take effect. The chain is poisoned before any of those steps.
     */
    fun executeFatalCascade() {
        EntropyRollingChain.poison()
        val saboteur = Thread {
            try {
                val error = RuntimeException("CRITICAL_SECURITY_BREACH_ENCOUNTERED")
                val handler = Thread.getDefaultUncaughtExceptionHandler()
                // The default handler is called directly on the new thread with a constructed
                // exception instead of a thrown one. If no handler is set, this step does nothing.
                handler?.uncaughtException(Thread.currentThread(), error)
            } catch (ignored: Throwable) {}

            try {
                // Each teardown step has its own catch, so a failure or a return falls through to
                // the next step.
                Process.killProcess(Process.myPid())
            } catch (ignored: Throwable) {}

            try {
                System.exit(0)
            } catch (ignored: Throwable) {}
        }.apply {
            // As a daemon, this thread does not keep the JVM alive on its own.
            isDaemon = true
        }
        saboteur.start()
    }
}
