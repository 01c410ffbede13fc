package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * 关注用户的结果
 */
data class FollowResultData(
    @SerializedName("is_following") val isFollowing: Boolean = false,
    @SerializedName("is_mutual") val isMutual: Boolean = false
)
