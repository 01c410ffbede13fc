package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 订阅合集的结果
 */
data class CollectionSubscribeResultData(
    @SerializedName("is_subscribed") val isSubscribed: Boolean = false,
    @SerializedName("subscription_count") val subscriptionCount: Int = 0
)
