/*
 * Looks for signs that a debugger or instrumentation tool is attached by reading the parent
 * process, the per-thread names and the kernel wait channel from /proc. checkMemoryIntegrity runs
 * the three probes in a fixed order and collects their findings, and the process counts as clean
 * only when none of them reported anything. Each probe catches its own errors and reports nothing
 * for what it could not read.
 */
package com.eltetor.zhshop.security

import android.content.Context
import java.io.BufferedReader
import java.io.File
import java.io.FileReader

object AntiMemoryDumpGuard {
    
    data class MemoryGuardResult(val isClean: Boolean, val issues: List<String>)

    fun checkMemoryIntegrity(context: Context): MemoryGuardResult {
        val issues = mutableListOf<String>()
        
        /**
         * The parent and wait-state probes return at most one string each, or null when nothing is
         * found. The thread probe can return one issue per matching thread.
         */
        checkParentProcess()?.let { issues.add(it) }
        val threadIssues = checkSuspiciousThreads()
        if (threadIssues.isNotEmpty()) issues.addAll(threadIssues)
        checkKernelWaitState()?.let { issues.add(it) }
        
        return MemoryGuardResult(issues.isEmpty(), issues)
    }

    private fun checkParentProcess(): String? {
        try {
            val statusFile = File("/proc/self/status")
            if (!statusFile.exists() || !statusFile.canRead()) return null

            var ppid = -1
            BufferedReader(FileReader(statusFile), 512).useLines { lines ->
                for (line in lines) {
                    if (line.startsWith("PPid:")) {
                        // A missing or unparseable value leaves ppid at -1. useLines closes the
                        // reader once the loop breaks.
                        ppid = line.substringAfter(":").trim().toIntOrNull() ?: -1
                        break
                    }
                }
            }

            // Only a positive pid is looked up, so the -1 fallback skips the parent check
            // entirely.
            if (ppid > 0) {
                val parentCmdlineFile = File("/proc/$ppid/cmdline")
                if (parentCmdlineFile.exists() && parentCmdlineFile.canRead()) {
                    // cmdline separates arguments with NUL bytes, and the match is a substring
                    // test over the whole lowercased text. The first tool found returns the full
                    // command line.
                    val parentCmd = parentCmdlineFile.readText().lowercase()
                    val list = listOf("gdb", "lldb", "frida", "ida", "asap", "radare")
                    for (tool in list) {
                        if (parentCmd.contains(tool)) return "suspicious_parent_process:$parentCmd"
                    }
                }
            }
        } catch (e: Throwable) {}
        return null
    }

    private fun checkSuspiciousThreads(): List<String> {
        val issues = mutableListOf<String>()
        try {
            val taskDir = File("/proc/self/task")
            if (!taskDir.exists() || !taskDir.isDirectory) return issues

            taskDir.listFiles()?.forEach { threadDir ->
                val commFile = File(threadDir, "comm")
                if (commFile.exists() && commFile.canRead()) {
                    val commName = commFile.readText().trim().lowercase()
                    val suspiciousNames = listOf("gum-js-loop", "frida-agent", "frida-gum", "frida-gadget")
                    // Each thread whose name contains any of these substrings adds its own issue.
                    if (suspiciousNames.any { commName.contains(it) }) {
                        issues.add("injected_thread_found:$commName")
                    }
                }
            }
        } catch (e: Throwable) {}
        return issues
    }

    private fun checkKernelWaitState(): String? {
        try {
            val wchanFile = File("/proc/self/wchan")
            if (wchanFile.exists() && wchanFile.canRead()) {
                val wchan = wchanFile.readText().trim().lowercase()
                // A wait channel naming ptrace or do_signal_stop means the process is blocked in a
                // stop. This is reported as a single issue that includes the channel name.
                if (wchan.contains("ptrace") || wchan.contains("do_signal_stop")) {
                    return "process_frozen_in_ptrace_stop:$wchan"
                }
            }
        } catch (e: Throwable) {}
        return null
    }
}
