package com.eltetor.zhshop.data.repository

import com.eltetor.zhshop.data.api.CommunityApiService
import com.eltetor.zhshop.data.api.RetrofitClient
import com.eltetor.zhshop.data.model.NotificationListResponse
import com.eltetor.zhshop.data.model.NotificationUpdateRequest
import com.eltetor.zhshop.data.model.NotificationUpdateResponse
import com.eltetor.zhshop.util.AuthManager

/**
 * 通知数据仓库：列表（全部 / 未读 / 已归档）、标记已读或归档、删除、全部已读，均需登录。
 */
object NotificationRepository {

    private val api: CommunityApiService get() = RetrofitClient.communityApiService

    /**
     * pageSize defaults to 50, not ListData's 20. RealtimeManager polls with these defaults, so it
     * asks only for page 1 of unread.
     */
    suspend fun getNotifications(
        authManager: AuthManager,
        unreadOnly: Boolean = false,
        isArchived: Boolean = false,
        page: Int = 1,
        pageSize: Int = 50
    ): Result<NotificationListResponse> {
        // unreadOnly wins when both flags are set, and with neither flag every notification is
        // listed.
        val status = when {
            unreadOnly -> "unread"
            isArchived -> "archived"
            else -> "all"
        }
        return authManager.withBearer { auth ->
            apiResult("获取通知失败") { api.getNotifications(auth, status, page, pageSize) }
        }
    }

    /**
     * Unlike delete and markAllRead, an update must return code 0 with data to count as success.
     */
    suspend fun updateNotification(
        authManager: AuthManager,
        notificationId: String,
        request: NotificationUpdateRequest
    ): Result<NotificationUpdateResponse> = authManager.withBearer { auth ->
        apiResult("更新通知失败") { api.updateNotification(auth, notificationId, request) }
    }

    suspend fun deleteNotification(authManager: AuthManager, notificationId: String): Result<Unit> =
        authManager.withBearer { auth -> statusResult("删除通知失败") { api.deleteNotification(auth, notificationId) } }

    suspend fun markAllRead(authManager: AuthManager): Result<Unit> =
        authManager.withBearer { auth -> statusResult("标记失败") { api.markAllNotificationsRead(auth) } }
}
