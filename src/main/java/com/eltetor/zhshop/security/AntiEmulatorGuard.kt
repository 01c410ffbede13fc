/*
 * Collects environment anomaly tags from four independent probes and reports the device as
 * emulated or sandboxed when at least two tags are collected. The probes check Build property
 * substrings, known emulator files, the default accelerometer and the app's files directory path.
 * checkEmulator runs them in a fixed order and concatenates their lists. Each probe builds a fresh
 * list, so no state is shared between calls. The file, sensor and sandbox probes swallow any
 * Throwable and return what they found so far, so a failure there adds nothing rather than
 * aborting the check.
 */
package com.eltetor.zhshop.security

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import java.io.File

/**
 * 反模拟器/反虚拟化防护
 *
 * 采用多层检测，多项命中才判定，降低误判率：
 * 1. Build 属性指纹（指纹/型号/厂商/硬件/主板/产品）
 * 2. 模拟器特有文件 / qemu 管道
 * 3. 传感器检测（缺失加速度计或名称含虚拟特征）
 * 4. 双开/虚拟化容器目录（沙盒检测）
 */
object AntiEmulatorGuard {

    /**
     * suspiciousPoints holds "category:value" tags in probe order, and isEmulatorOrVirtual is true
     * exactly when that list has two or more entries.
     */
    data class EmulatorCheckResult(
        val isEmulatorOrVirtual: Boolean,
        val suspiciousPoints: List<String>
    )

    /**
     * Probe order affects only the order of tags; the verdict depends solely on how many tags were
     * gathered, not on which probes produced them.
     */
    fun checkEmulator(context: Context): EmulatorCheckResult {
        val points = mutableListOf<String>()

        // 1. Build 属性特征
        points.addAll(checkBuildProperties())

        // 2. 模拟器特征文件
        points.addAll(checkEmulatorPipesAndFiles())

        // 3. 传感器特征
        points.addAll(checkSensors(context))

        // 4. 虚拟环境 / 沙盒目录
        points.addAll(checkSandboxEnvironment(context))

        // 为降低误判率，单一弱特征不直接拦截。
        // 只有当多项环境异常特征命中时才判定为模拟器环境。
        val isSuspicious = points.size >= 2
        /**
         * For example, a generic fingerprint plus a missing accelerometer gives two tags and a
         * true verdict, while a test-keys fingerprint alone gives one tag and a false verdict.
         */
        return EmulatorCheckResult(isSuspicious, points)
    }

    private fun checkBuildProperties(): List<String> {
        val points = mutableListOf<String>()
        // All values are lowercased before matching, so every pattern below must be written in
        // lowercase to ever match.
        val fingerprint = Build.FINGERPRINT.lowercase()
        val model = Build.MODEL.lowercase()
        val manufacturer = Build.MANUFACTURER.lowercase()
        val hardware = Build.HARDWARE.lowercase()
        val board = Build.BOARD.lowercase()
        val product = Build.PRODUCT.lowercase()
        val brand = Build.BRAND.lowercase()
        val device = Build.DEVICE.lowercase()

        // Each property adds at most one tag however many of its substrings match. A fingerprint
        // containing both "generic" and "vbox" counts once, while hardware "ranchu" plus board
        // "goldfish" counts as two points and alone reaches the threshold.
        if (fingerprint.startsWith("generic") || fingerprint.contains("vbox") || fingerprint.contains("test-keys")) {
            points.add("build_fingerprint_generic:$fingerprint")
        }
        if (model.contains("google_sdk") || model.contains("emulator") || model.contains("android sdk built for x86")) {
            points.add("build_model_emulator:$model")
        }
        if (manufacturer.contains("genymotion") || manufacturer.contains("nox") || manufacturer.contains("netease")) {
            points.add("build_manufacturer_vm:$manufacturer")
        }
        if (hardware.contains("goldfish") || hardware.contains("ranchu") || hardware.contains("vbox86") || hardware.contains("nox")) {
            points.add("build_hardware_vm:$hardware")
        }
        if (board.contains("goldfish") || board.contains("vbox") || board.contains("nox")) {
            points.add("build_board_vm:$board")
        }
        if (product.contains("sdk_gphone") || product.contains("vbox86p") || product.contains("emulator") || product.contains("nox")) {
            points.add("build_product_vm:$product")
        }
        return points
    }

    private fun checkEmulatorPipesAndFiles(): List<String> {
        val points = mutableListOf<String>()
        // 模拟器及 qemu 管道
        val suspiciousFiles = arrayOf(
            "/dev/socket/qemud",
            "/dev/qemu_pipe",
            "/system/lib/libc_malloc_debug_qemu.so",
            "/sys/qemu_trace",
            "/system/bin/nox-prop",
            "/system/bin/ttVM-prop",
            File.separator + "data/data/com.bignox.app",
            File.separator + "data/data/com.microvirt.tools",
            File.separator + "data/data/com.vphone.launcher"
        )
        // The loop stops at the first path that exists, so this probe contributes at most one
        // point. A path whose check throws is skipped and the next one is tried.
        for (file in suspiciousFiles) {
            try {
                if (File(file).exists()) {
                    points.add("emulator_file_exists:$file")
                    break // 找到一个即足够
                }
            } catch (_: Throwable) {
                // ignore
            }
        }
        return points
    }

    private fun checkSensors(context: Context): List<String> {
        val points = mutableListOf<String>()
        try {
            // A missing or non-SensorManager service adds no point, unlike a present manager that
            // reports no accelerometer, which does.
            val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            if (sensorManager != null) {
                val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
                if (accelerometer == null) {
                    // 模拟器环境有时缺失传感器
                    points.add("missing_accelerometer")
                } else {
                    // 检查传感器名称是否含虚拟特征
                    val name = accelerometer.name.lowercase()
                    // Only the default accelerometer's name is inspected, using case-insensitive
                    // substring matching via the lowercased name.
                    if (name.contains("goldfish") || name.contains("emulator") || name.contains("mock")) {
                        points.add("virtual_sensor:$name")
                    }
                }
            }
        } catch (_: Throwable) {
            // ignore
        }
        return points
    }

    private fun checkSandboxEnvironment(context: Context): List<String> {
        val points = mutableListOf<String>()
        try {
            // 沙盒环境常会在特定目录下运行，这里检查数据目录路径是否含沙盒特征
            val folder = context.filesDir?.absolutePath ?: ""
            // 双开引擎的常用虚拟沙盒包名缓存目录
            val sandboxArtifacts = listOf(
                "io.va.exposed", "virtual/data",
                "com.lbe.parallel", "com.excelliance.dualaid",
                "com.lody.virtual", "top.niunaijun.blackbox",
                "me.weishu.exp", "io.anywhere"
            )
            for (artifact in sandboxArtifacts) {
                // This is a case-insensitive substring test on the absolute files path. Only the
                // first matching artifact is recorded, so this probe also yields at most one
                // point.
                if (folder.contains(artifact, ignoreCase = true)) {
                    points.add("virtual_sandbox_path:$artifact")
                    break
                }
            }
        } catch (_: Throwable) {
            // ignore
        }
        return points
    }
}
