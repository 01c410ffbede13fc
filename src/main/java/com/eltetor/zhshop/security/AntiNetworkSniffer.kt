/*
 * Inspects the current network for signs that traffic may pass through an interceptor. It checks
 * Java proxy system properties and the global Android proxy setting, looks for a VPN transport on
 * the active network or an up interface whose name contains a tunnel tag, and looks for user-added
 * CA certificates. checkNetworkSecurity runs the three private probes in a fixed order and adds
 * one risk tag for each hit, while the two quick methods each run a single probe. Nothing is
 * cached, so every call reads the live system again, and each probe catches any Throwable and
 * reports false.
 */
package com.eltetor.zhshop.security

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import java.io.File
import java.net.NetworkInterface
import java.security.KeyStore
import java.util.Collections
import java.util.Locale

/**
 * 反网络抓包/代理检测雷达 (AntiNetworkSniffer)
 * 负责多维判定当前是否有代理或抓包软件（如 Charles, Packet Capture, VPN）接管网络隧道拦截 TLS 流量。
 * - 探测系统 HTTP 代理属性注入
 * - 侦测虚拟内核网卡分配（VPN Tunnel）
 * - 扫描用户级所安装的根证书
 */
object AntiNetworkSniffer {

    /**
     * Returned by checkNetworkSecurity; isSecure is true exactly when detectedRisks is empty, and
     * the list keeps the fixed tags in probe order.
     */
    data class NetworkSecurityResult(
        val isSecure: Boolean,
        val detectedRisks: List<String>
    )

    /**
     * 全功能执行网络安全特征多维度安检
     */
    fun checkNetworkSecurity(context: Context): NetworkSecurityResult {
        /**
         * Each probe adds at most one tag, so the list holds zero to three entries; for example, a
         * proxy plus a VPN gives [system_proxy_active, vpn_tunnel_active].
         */
        val risks = mutableListOf<String>()

        // 1. 检测系统 HTTP 代理
        if (detectHttpProxy(context)) {
            risks.add("system_proxy_active")
        }

        // 2. 检测 VPN 或虚拟隧道连接
        if (detectVpn(context)) {
            risks.add("vpn_tunnel_active")
        }

        // 3. 检测用户自定义安装的证书
        if (detectUserInstalledCertificates()) {
            risks.add("user_ca_installed")
        }

        return NetworkSecurityResult(risks.isEmpty(), risks)
    }

    /**
     * 快速校验是否处于代理状态（不缓存，每次实时检测）
     */
    fun isProxyActiveQuick(context: Context): Boolean {
        return detectHttpProxy(context)
    }

    /**
     * 快速校验是否处于 VPN 状态（不缓存，每次实时检测）
     */
    fun isVpnActiveQuick(context: Context): Boolean {
        return detectVpn(context)
    }

    /** 扫描系统代理设置 */
    private fun detectHttpProxy(context: Context): Boolean {
        try {
            // 通过 Java System 参数检测
            val httpHost = System.getProperty("http.proxyHost")
            val httpPort = System.getProperty("http.proxyPort")
            // A host only counts when a port is also set and is not "-1". A host with port 8888
            // returns true here, while the same host with port -1 falls through to the HTTPS pair.
            if (!httpHost.isNullOrBlank() && httpPort != null && httpPort != "-1") return true

            val httpsHost = System.getProperty("https.proxyHost")
            val httpsPort = System.getProperty("https.proxyPort")
            if (!httpsHost.isNullOrBlank() && httpsPort != null && httpsPort != "-1") return true

            // 通过 Android Global Settings 检测
            val proxySetting = Settings.Global.getString(context.contentResolver, "http_proxy")
            // Any non-blank value of the global http_proxy setting counts, and the value is not
            // parsed.
            if (!proxySetting.isNullOrBlank()) return true
        } catch (e: Throwable) {
            // ignore
        }
        // Reached when no source reports a proxy, or when any of the reads threw.
        return false
    }

    /** 通过网络能力及底层物理接口名称检测 VPN 或虚拟网关 */
    private fun detectVpn(context: Context): Boolean {
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (cm != null) {
                // From API 23 the active network's capabilities are checked for the VPN transport,
                // and older releases use the deprecated per-type lookup. A negative answer here is
                // not final, because control goes on to the interface scan.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val network = cm.activeNetwork
                    if (network != null) {
                        val capabilities = cm.getNetworkCapabilities(network)
                        if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                            return true
                        }
                    }
                } else {
                    @Suppress("DEPRECATION")
                    val vpnInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_VPN)
                    @Suppress("DEPRECATION")
                    if (vpnInfo != null && vpnInfo.isConnected) {
                        return true
                    }
                }
            }

            // 枚举底层真实网络接口名
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            val vpnTags = listOf("tun", "ppp", "tap")
            for (iface in interfaces) {
                if (iface.isUp) {
                    val name = iface.name.lowercase(Locale.ROOT)
                    for (tag in vpnTags) {
                        // This is a substring match on the lower-cased name, so tun0, ppp0 or TAP1
                        // all match, as would any other name containing a tag; interfaces that are
                        // down were already skipped.
                        if (name.contains(tag)) {
                            return true
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // ignore
        }
        return false
    }

    /** 检测安卓用户自安装证书文件夹 */
    private fun detectUserInstalledCertificates(): Boolean {
        try {
            // Path of the user CA store for user 0 only; an unreadable directory makes listFiles
            // return null, so the Android CA store is also checked for user aliases.
            val certsDir = File("/data/misc/user/0/cacerts-added")
            // A non-empty directory returns at once, while an empty, missing or unlistable one
            // falls through to the key store check.
            if (certsDir.exists() && certsDir.isDirectory) {
                val files = certsDir.listFiles()
                if (files != null && files.isNotEmpty()) {
                    return true
                }
            }
            val keyStore = KeyStore.getInstance("AndroidCAStore")
            // AndroidCAStore takes no stream or password, so loading it with nulls makes its
            // system and user CA aliases available.
            keyStore.load(null, null)
            val aliases = keyStore.aliases()
            while (aliases.hasMoreElements()) {
                // Aliases of user-added certificates carry the user: prefix, so one such alias is
                // enough, and system: aliases are passed over.
                if (aliases.nextElement().startsWith("user:")) {
                    return true
                }
            }
        } catch (e: Throwable) {
            // 读取失败时跳过
        }
        // Also returned when the key store type is unavailable or loading it throws.
        return false
    }
}
