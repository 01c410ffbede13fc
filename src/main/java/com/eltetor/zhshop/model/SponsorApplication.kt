/*
 * Holds one sponsor application as Gson reads it, with each snake_case JSON key mapped to a
 * camelCase property through @SerializedName.
 */
package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so missing keys give an empty id, zero amount, status "pending"
 * and null text, and the timestamps stay unparsed strings.
 */
data class SponsorApplication(
    @SerializedName("id") val id: String = "",
    @SerializedName("amount") val amount: Double = 0.0,
    @SerializedName("message") val message: String? = null,
    @SerializedName("payment_image_url") val paymentImageUrl: String? = null,
    @SerializedName("status") val status: String = "pending",
    @SerializedName("note") val note: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("reviewed_at") val reviewedAt: String? = null,
    @SerializedName("username") val username: String? = null,
    @SerializedName("user_id") val userId: String? = null
)
