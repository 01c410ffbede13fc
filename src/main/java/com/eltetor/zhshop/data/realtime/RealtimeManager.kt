package com.eltetor.zhshop.data.realtime

import com.eltetor.zhshop.data.model.Notification
import com.eltetor.zhshop.data.repository.NotificationRepository
import com.eltetor.zhshop.util.AuthManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 实时通知：登录后连接，定时拉取未读通知，把新出现的通知推给订阅者（回调在后台线程）。
 * 连接时已有的未读通知只记为已见、不推送；登出时断开。
 */
object RealtimeManager {

    private const val POLL_INTERVAL_MS = 30_000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val listeners = CopyOnWriteArrayList<(Notification) -> Unit>()
    private val seenIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private var authManager: AuthManager? = null
    private var job: Job? = null

    fun init(authManager: AuthManager) {
        this.authManager = authManager
    }

    @Synchronized
    fun connect() {
        // Until init has run, connect does nothing and starts no polling.
        val auth = authManager ?: return
        // Only one polling loop runs at a time, so calling connect while it runs changes nothing.
        if (job?.isActive == true) return
        job = scope.launch {
            var first = true
            while (isActive) {
                // A failed poll is skipped without notice and retried after the next delay.
                // seenIds.add is false for known ids, so each id is pushed at most once per
                // connection.
                NotificationRepository.getNotifications(auth, unreadOnly = true).onSuccess { data ->
                    val fresh = data.list.filter { seenIds.add(it.id) }
                    if (!first) fresh.forEach { n -> listeners.forEach { it(n) } }
                    first = false
                }
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    @Synchronized
    fun disconnect() {
        job?.cancel()
        job = null
        // After clearing, the next connect's first poll again marks all current unread
        // notifications as seen instead of pushing them.
        seenIds.clear()
    }

    fun subscribeNotifications(listener: (Notification) -> Unit) {
        listeners.add(listener)
    }
}
