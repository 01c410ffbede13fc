// Stand-in for a watch's adbd reached over wireless debugging, which AdbConnectionManager talks to
// through com.tananaev:adblib: a plain ADB protocol daemon on 127.0.0.1 (CNXN, AUTH that accepts any
// RSA public key, OPEN/OKAY/WRTE/CLSE), with the sync: service's SEND/DATA/DONE push and the shell:
// service's `pm install` and `rm -f`, answering the install as a device's package manager does.
package com.eltetor.zhshop.stub

import java.io.Closeable
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream
import kotlin.concurrent.thread

/** A device on loopback; [port] is where to connect. */
class AdbDaemon : Closeable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort

    /** Files pushed through sync: and not removed, by device path. */
    val files = ConcurrentHashMap<String, ByteArray>()

    /** The APKs `pm install` took, in order. */
    val installed: MutableList<ByteArray> = Collections.synchronizedList(mutableListOf())

    init {
        thread(isDaemon = true, name = "adbd-stand-in") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true, name = "adbd-session") { Session(socket).run() }
            }
        }
    }

    override fun close() = server.close()

    private class Message(val command: Int, val arg0: Int, val arg1: Int, val payload: ByteArray)

    /** One host connection; every message is handled on its own thread, in order. */
    private inner class Session(private val socket: Socket) {
        private val input = DataInputStream(socket.getInputStream().buffered())
        private val output: OutputStream = socket.getOutputStream()
        private val syncs = HashMap<Int, Sync>()
        private var nextId = 1

        fun run() = socket.use { runCatching { while (true) handle(read()) } }

        private fun handle(m: Message) {
            when (m.command) {
                CNXN -> send(AUTH, AUTH_TOKEN, 0, token())
                // A signature cannot match a key this device has never seen: ask again, and the
                // host sends its public key, which is accepted as if the user allowed it.
                AUTH -> when (m.arg0) {
                    AUTH_SIGNATURE -> send(AUTH, AUTH_TOKEN, 0, token())
                    AUTH_RSA_PUBLIC -> send(CNXN, VERSION, MAX_DATA, "device::ro.product.model=StandIn;\u0000".toByteArray())
                }
                OPEN -> open(m.arg0, String(m.payload).trimEnd('\u0000'))
                WRTE -> {
                    send(OKAY, m.arg1, m.arg0)
                    syncs[m.arg1]?.feed(m.payload)
                }
                CLSE -> syncs.remove(m.arg1)
            }
        }

        private fun open(remote: Int, service: String) {
            val local = nextId++
            // adblib's open() sends OPEN and only then starts waiting for the answer, so an answer
            // faster than that is missed; a device over Wi-Fi answers after a network round trip,
            // which this pause stands for (before the answer, and before a quick command ends).
            Thread.sleep(ROUND_TRIP_MS)
            when {
                service == "sync:" -> {
                    syncs[local] = Sync(local, remote)
                    send(OKAY, local, remote)
                }
                service.startsWith("shell:") -> {
                    send(OKAY, local, remote)
                    Thread.sleep(ROUND_TRIP_MS)
                    val out = shell(service.removePrefix("shell:"))
                    if (out.isNotEmpty()) send(WRTE, local, remote, out.toByteArray())
                    send(CLSE, local, remote)
                }
                else -> send(CLSE, 0, remote)
            }
        }

        /** The sync: service: requests are 4-byte id + little-endian length (+ data). */
        private inner class Sync(val local: Int, val remote: Int) {
            private var pending = ByteArray(0)
            private var path: String? = null
            private var data = ByteArray(0)

            fun feed(bytes: ByteArray) {
                pending += bytes
                while (pending.size >= 8) {
                    val id = String(pending, 0, 4)
                    val n = le(pending, 4)
                    // DONE and QUIT carry a number (mtime), not a length
                    val size = if (id == "DONE" || id == "QUIT") 8 else 8 + n
                    if (pending.size < size) return
                    val body = pending.copyOfRange(8, size)
                    pending = pending.copyOfRange(size, pending.size)
                    // STAT, LIST and RECV get FAIL here, whereas a device's sync: service serves
                    // them.
                    when (id) {
                        "SEND" -> {
                            path = String(body).substringBeforeLast(',')
                            data = ByteArray(0)
                        }
                        "DATA" -> data += body
                        "DONE" -> {
                            files[path ?: ""] = data
                            reply("OKAY", ByteArray(0))
                        }
                        "QUIT" -> return
                        else -> reply("FAIL", "unsupported sync request $id".toByteArray())
                    }
                }
            }

            private fun reply(id: String, message: ByteArray) {
                val b = ByteBuffer.allocate(8 + message.size).order(ByteOrder.LITTLE_ENDIAN)
                b.put(id.toByteArray()).putInt(message.size).put(message)
                send(WRTE, local, remote, b.array())
            }
        }

        private fun shell(command: String): String {
            val args = command.trim().split(Regex("\\s+"))
            return when {
                args.take(2) == listOf("pm", "install") -> install(args.last())
                // Only the last argument is removed and flags are ignored, while rm removes every
                // path it is given.
                args.first() == "rm" -> {
                    files.remove(args.last())
                    ""
                }
                else -> "/system/bin/sh: ${args.first()}: inaccessible or not found\n"
            }
        }

        /** What pm answers: Success for a readable APK (a zip holding AndroidManifest.xml). */
        private fun install(path: String): String {
            val apk = files[path] ?: return "Error: Unable to open file: $path\n"
            val isApk = runCatching {
                ZipInputStream(apk.inputStream()).use { z -> generateSequence { z.nextEntry }.any { it.name == "AndroidManifest.xml" } }
            }.getOrDefault(false)
            // Only the presence of AndroidManifest.xml is checked; a device's package manager also
            // parses the manifest and verifies signatures before answering Success.
            if (!isApk) return "Failure [INSTALL_PARSE_FAILED_NOT_APK: Failed to parse $path]\n"
            installed += apk
            return "Success\n"
        }

        private fun read(): Message {
            val header = ByteArray(24).also { input.readFully(it) }
            val b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
            val command = b.int
            val arg0 = b.int
            val arg1 = b.int
            val payload = ByteArray(b.int).also { input.readFully(it) }
            return Message(command, arg0, arg1, payload)
        }

        private fun send(command: Int, arg0: Int, arg1: Int, payload: ByteArray = ByteArray(0)) {
            val b = ByteBuffer.allocate(24 + payload.size).order(ByteOrder.LITTLE_ENDIAN)
            b.putInt(command).putInt(arg0).putInt(arg1).putInt(payload.size)
            b.putInt(payload.sumOf { it.toInt() and 0xFF }).putInt(command.inv()).put(payload)
            output.write(b.array())
            output.flush()
        }

        private fun token() = ByteArray(20).also { SecureRandom().nextBytes(it) }
    }

    private companion object {
        fun cmd(name: String) = ByteBuffer.wrap(name.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).int
        fun le(b: ByteArray, at: Int) = ByteBuffer.wrap(b, at, 4).order(ByteOrder.LITTLE_ENDIAN).int

        val CNXN = cmd("CNXN")
        val AUTH = cmd("AUTH")
        val OPEN = cmd("OPEN")
        val OKAY = cmd("OKAY")
        val WRTE = cmd("WRTE")
        val CLSE = cmd("CLSE")
        const val AUTH_TOKEN = 1
        const val AUTH_SIGNATURE = 2
        const val AUTH_RSA_PUBLIC = 3
        const val VERSION = 0x01000000
        const val MAX_DATA = 256 * 1024
        const val ROUND_TRIP_MS = 50L
    }
}
