/*
 * Wraps the two notification models in one sealed type so the adapter can handle both through the
 * same properties.
 */
package com.eltetor.zhshop.ui

import com.eltetor.zhshop.model.AppNotification
import com.eltetor.zhshop.model.UpdateNotification

sealed class NotificationEntry {
    /**
     * Each subclass forwards id, isRead and createdAt to its data, so a copy with new data changes
     * them too.
     */
    abstract val id: String
    abstract val isRead: Boolean
    abstract val createdAt: String?

    data class Regular(val data: AppNotification) : NotificationEntry() {
        override val id get() = data.id
        override val isRead get() = data.isRead
        override val createdAt get() = data.createdAt
    }

    data class Update(val data: UpdateNotification) : NotificationEntry() {
        override val id get() = data.id
        override val isRead get() = data.isRead
        override val createdAt get() = data.createdAt
    }
}
