package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 安全报告响应
 */
data class SafetyReportResponse(
    @SerializedName("safety_score")
    val safetyScore: Int,

    @SerializedName("permissions_count")
    val permissionsCount: Int,

    @SerializedName("dangerous_permissions")
    val dangerousPermissions: List<String>,

    @SerializedName("has_ads")
    val hasAds: Boolean,

    @SerializedName("requires_root")
    val requiresRoot: Boolean,

    @SerializedName("analysis")
    val analysis: String,

    @SerializedName("generated_at")
    val generatedAt: String
)
