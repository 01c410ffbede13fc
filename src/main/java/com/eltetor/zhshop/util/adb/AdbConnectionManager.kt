/*
 * Keeps one process-wide ADB-over-TCP session and uses it to push and install APKs, run shell
 * commands and read device properties. connectAsync publishes CONNECTING, then doConnect on the IO
 * scope opens the socket, loads or creates the RSA key pair through getOrCreateCrypto, runs the
 * ADB handshake and stores the connection, and the StateFlow then moves to CONNECTED or ERROR.
 * installApk, shell and getDeviceInfo read the shared connection field and return an error string
 * or null when it is absent, so a connect must have succeeded first. Pushing uses sync framing
 * built by the little-endian helpers, and every command runs through execShell.
 */
package com.eltetor.zhshop.util.adb

import android.content.Context
import android.util.Base64
import android.util.Log
import com.tananaev.adblib.AdbBase64
import com.tananaev.adblib.AdbConnection
import com.tananaev.adblib.AdbCrypto
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * ADB 无线调试连接管理器（单例）
 *
 * 生命周期与应用进程绑定，连接建立后保持打开状态。
 * 底层使用 com.tananaev adblib，TCP+RSA 认证，无需 USB。
 *
 * 连接流程：
 *   1. 生成/加载 RSA 密钥对（存储在应用 filesDir）
 *   2. TCP Socket 连接 (host:port)
 *   3. AdbConnection.create(socket, crypto).connect()
 */
object AdbConnectionManager {

    private const val TAG = "AdbConnectionManager"
    /**
     * Key files sit under filesDir and are reused on later launches, so the same public key is
     * presented each time.
     */
    private const val PRIV_KEY_FILE = "adb_priv.key"
    private const val PUB_KEY_FILE = "adb_pub.key"

    // ─── 连接状态 ─────────────────────────────────────────────────────────────

    data class ConnectionState(
        val state: State = State.DISCONNECTED,
        val host: String = "",
        val port: Int = 0,
        val errorMessage: String? = null
    ) {
        /**
         * Only the state decides this; host and port stay filled in for CONNECTING and ERROR too.
         */
        val isConnected get() = state == State.CONNECTED
    }

    enum class State { DISCONNECTED, CONNECTING, CONNECTED, ERROR }

    /**
     * Every update replaces the whole ConnectionState object rather than changing one field.
     */
    private val _state = MutableStateFlow(ConnectionState())
    val state: StateFlow<ConnectionState> = _state.asStateFlow()

    @Volatile private var connection: AdbConnection? = null
    @Volatile private var crypto: AdbCrypto? = null

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later connect attempts
     * can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ─── 密钥管理 ─────────────────────────────────────────────────────────────

    private fun getOrCreateCrypto(context: Context): AdbCrypto? {
        // Only a successful load or generation is cached, so after a failure the next call tries
        // again.
        crypto?.let { return it }
        return runCatching {
            // adblib needs a Base64 encoder; NO_WRAP keeps line breaks out of the encoded key.
            val base64 = object : AdbBase64 {
                override fun encodeToString(data: ByteArray): String =
                    Base64.encodeToString(data, Base64.NO_WRAP)
            }
            val privFile = File(context.filesDir, PRIV_KEY_FILE)
            val pubFile  = File(context.filesDir, PUB_KEY_FILE)
            // Both files must exist; if either is missing, a new pair is generated and both files
            // are overwritten.
            val c = if (privFile.exists() && pubFile.exists()) {
                AdbCrypto.loadAdbKeyPair(base64, privFile, pubFile)
            } else {
                AdbCrypto.generateAdbKeyPair(base64).also {
                    privFile.parentFile?.mkdirs()
                    it.saveAdbKeyPair(privFile, pubFile)
                }
            }
            crypto = c
            c
        }.onFailure { Log.e(TAG, "getOrCreateCrypto failed", it) }.getOrNull()
    }

    // ─── 连接 ─────────────────────────────────────────────────────────────────

    /**
     * 异步连接到设备（host:port），结果通过 [state] 通知。
     * 如果已在连接或已连接，此方法为空操作。
     */
    fun connectAsync(context: Context, host: String, port: Int) {
        // DISCONNECTED and ERROR both allow a new attempt, so retrying after a failure needs no
        // disconnect call.
        if (_state.value.state == State.CONNECTING || _state.value.state == State.CONNECTED) {
            Log.w(TAG, "already connecting/connected, skip")
            return
        }
        // Set before launching so a second call made at once already sees CONNECTING and returns.
        _state.value = ConnectionState(State.CONNECTING, host, port)
        scope.launch {
            runCatching {
                // The returned connection is not used here because doConnect has already stored
                // it.
                doConnect(context, host, port)
            }.onSuccess {
                _state.value = ConnectionState(State.CONNECTED, host, port)
                Log.i(TAG, "connected to $host:$port")
            }.onFailure { e ->
                Log.e(TAG, "connect failed", e)
                // Falls back to the exception's class name when it carries no message.
                _state.value = ConnectionState(
                    State.ERROR, host, port,
                    errorMessage = e.message ?: e.javaClass.simpleName
                )
            }
        }
    }

    private suspend fun doConnect(context: Context, host: String, port: Int): AdbConnection =
        withContext(Dispatchers.IO) {
            val socket = Socket()
            // Connect timeout is 5 s, and the 10 s soTimeout bounds blocking socket reads during
            // the handshake.
            socket.connect(InetSocketAddress(host, port), 5_000)
            socket.soTimeout = 10_000
            val c = getOrCreateCrypto(context)
                ?: throw IllegalStateException("\u65e0\u6cd5\u751f\u6210 ADB RSA \u5bc6\u94a5")
            val adbConn = AdbConnection.create(socket, c)
            adbConn.connect()
            // Reset to 0 (no timeout) so idle periods on a live session do not make reads throw.
            socket.soTimeout = 0
            // Published only after connect() returns, so other methods never pick up a half-built
            // connection.
            connection = adbConn
            adbConn
        }

    /** 断开连接并重置状态 */
    fun disconnect() {
        // Close errors are ignored so the field and state are always reset.
        runCatching { connection?.close() }
        connection = null
        _state.value = ConnectionState()
        Log.i(TAG, "disconnected")
    }

    // ─── APK 安装 ─────────────────────────────────────────────────────────────

    /**
     * 通过 ADB sync 协议将 [apkFile] 推送到设备临时路径，再执行 pm install -r。
     *
     * @return null 表示成功；非 null 为错误信息
     */
    suspend fun installApk(context: Context, apkFile: File): String? {
        // With no connection the error string is returned without switching threads.
        val conn = connection ?: return "ADB \u672a\u8fde\u63a5"
        return withContext(Dispatchers.IO) {
            runCatching {
                // A millisecond timestamp keeps the names of successive installs apart.
                val remotePath = "/data/local/tmp/zhshop_install_${System.currentTimeMillis()}.apk"

                // 推送文件
                pushFile(conn, apkFile, remotePath)

                // 安装
                val output = execShell(conn, "pm install -r $remotePath")

                // 清理临时文件
                execShell(conn, "rm -f $remotePath")

                // Success is judged only by "Success" appearing in pm's output, ignoring case;
                // otherwise the trimmed output becomes the error, or a fixed message if it is
                // empty.
                if (output.contains("Success", ignoreCase = true)) null
                else output.trim().ifEmpty { "\u5b89\u88c5\u5931\u8d25\uff08\u672a\u77e5\u539f\u56e0\uff09" }
            }.getOrElse { e ->
                Log.e(TAG, "installApk failed", e)
                // Any exception from pushing or the shell becomes the returned message, keeping
                // the rule that null means success.
                e.message ?: e.javaClass.simpleName
            }
        }
    }

    /**
     * 通过 ADB sync 协议（SEND → DATA → DONE）将本地文件推送到设备。
     */
    private fun pushFile(conn: AdbConnection, localFile: File, remotePath: String) {
        // A fresh sync: stream serves each push and is closed in finally.
        val stream = conn.open("sync:")
        try {
            // SEND: 发送远端路径+模式字符串，33206 即普通文件、权限 0666
            val sendPayload = "$remotePath,33206".toByteArray()
            stream.write(buildSyncMessage("SEND", sendPayload))

            // DATA: 以 64 KB 为块读取并发送
            val buf = ByteArray(65536)
            localFile.inputStream().use { fis ->
                var n: Int
                // The loop ends when read returns -1. A full buffer is sent without copying and a
                // short last read is trimmed, so a 150,000-byte file goes out as 65,536, 65,536
                // and 18,928 bytes.
                while (fis.read(buf).also { n = it } > 0) {
                    val chunk = if (n == buf.size) buf else buf.copyOf(n)
                    stream.write(buildSyncMessage("DATA", chunk))
                }
            }

            // DONE: 发送文件时间戳（秒）
            val mtime = (localFile.lastModified() / 1000).toInt()
            stream.write(buildSyncHeader("DONE", mtime))

            // 读取 OKAY 确认
            val resp = stream.read()
            // The first four bytes of a single read carry the status tag.
            val tag  = if (resp.size >= 4) String(resp, 0, 4) else ""
            if (tag != "OKAY") {
                // Bytes 4..7 give the message length, e.g. a 20-byte reply with length 12 yields
                // bytes 8..19; a length outside 1..12 decodes the whole reply instead.
                val err = if (resp.size > 8) {
                    val len = readIntLe(resp, 4)
                    if (len in 1..resp.size - 8) String(resp, 8, len) else String(resp)
                } else String(resp)
                throw IOException("push failed: $err")
            }
        } finally {
            runCatching { stream.close() }
        }
    }

    // ─── sync 协议帮助 ────────────────────────────────────────────────────────

    /** 构造 4字节命令名 + 4字节LE长度 + 数据 的 sync 包 */
    private fun buildSyncMessage(cmd: String, payload: ByteArray): ByteArray {
        val buf = ByteArray(8 + payload.size)
        // cmd must be at least four bytes; only the first four are copied.
        System.arraycopy(cmd.toByteArray(), 0, buf, 0, 4)
        // The length field is the payload size, e.g. 65,536 is written as 00 00 01 00.
        writeIntLe(buf, 4, payload.size)
        System.arraycopy(payload, 0, buf, 8, payload.size)
        return buf
    }

    /** 构造 4字节命令名 + 4字节LE整数 的 sync 包 */
    private fun buildSyncHeader(cmd: String, value: Int): ByteArray {
        val buf = ByteArray(8)
        System.arraycopy(cmd.toByteArray(), 0, buf, 0, 4)
        // Unlike buildSyncMessage, the second field carries a value rather than a payload length.
        writeIntLe(buf, 4, value)
        return buf
    }

    private fun writeIntLe(buf: ByteArray, offset: Int, value: Int) {
        // The least significant byte goes first: 0x12345678 becomes 78 56 34 12.
        buf[offset]     = (value and 0xFF).toByte()
        buf[offset + 1] = ((value shr 8)  and 0xFF).toByte()
        buf[offset + 2] = ((value shr 16) and 0xFF).toByte()
        buf[offset + 3] = ((value shr 24) and 0xFF).toByte()
    }

    /**
     * Masking with 0xFF undoes byte sign extension; it is the inverse of writeIntLe.
     */
    private fun readIntLe(buf: ByteArray, offset: Int): Int =
        (buf[offset].toInt() and 0xFF) or
        ((buf[offset + 1].toInt() and 0xFF) shl 8) or
        ((buf[offset + 2].toInt() and 0xFF) shl 16) or
        ((buf[offset + 3].toInt() and 0xFF) shl 24)

    // ─── shell 命令 ───────────────────────────────────────────────────────────

    /** 执行 shell 命令，读完全部输出后关闭流，返回输出字符串 */
    fun execShell(conn: AdbConnection, command: String): String {
        // A shell stream is opened for each command, and reading goes on until it is closed or
        // read throws.
        val stream = conn.open("shell:$command")
        val sb = StringBuilder()
        try {
            while (!stream.isClosed) {
                // A failed read is treated as end of output, not as an error, so partial output is
                // still returned.
                val chunk = runCatching { stream.read() }.getOrNull() ?: break
                // Each chunk is decoded on its own with the platform default charset.
                sb.append(String(chunk))
            }
        } finally {
            runCatching { stream.close() }
        }
        return sb.toString()
    }

    /** 异步执行 shell 命令，返回输出字符串（未连接或失败返回 null） */
    suspend fun shell(command: String): String? {
        val conn = connection ?: return null
        return withContext(Dispatchers.IO) {
            // Null covers both "not connected" and any exception, so callers cannot tell them
            // apart.
            runCatching { execShell(conn, command) }.getOrNull()
        }
    }

    // ─── 设备信息 ─────────────────────────────────────────────────────────────

    /**
     * 通过 getprop 获取设备属性。
     * 返回 key-value 映射，未连接或失败时返回 null。
     */
    suspend fun getDeviceInfo(): Map<String, String>? {
        val conn = connection ?: return null
        return withContext(Dispatchers.IO) {
            runCatching {
                val output = execShell(conn, "getprop")
                // Matches getprop lines like [key]: [value]; an empty value needs at least one
                // character and so is skipped, and a repeated key keeps its last value.
                val regex = Regex("""\[(.+?)\]: \[(.+?)\]""")
                val map = mutableMapOf<String, String>()
                output.lines().forEach { line ->
                    regex.find(line)?.let { m ->
                        map[m.groupValues[1]] = m.groupValues[2]
                    }
                }
                map
            }.getOrNull()
        }
    }
}
