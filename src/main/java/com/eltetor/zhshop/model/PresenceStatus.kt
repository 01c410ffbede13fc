/*
 * Four lowercase presence strings used as defaults and comparison values.
 */
package com.eltetor.zhshop.model

object PresenceStatus {
    const val ONLINE = "online"
    const val AWAY = "away"
    const val BUSY = "busy"
    const val OFFLINE = "offline"
}
