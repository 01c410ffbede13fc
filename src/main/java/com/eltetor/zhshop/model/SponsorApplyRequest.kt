/*
 * Body for applying as a sponsor; amount and paymentImageUrl are required, while message defaults
 * to null.
 */
package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

data class SponsorApplyRequest(
    @SerializedName("amount") val amount: Double,
    @SerializedName("message") val message: String? = null,
    @SerializedName("payment_image_url") val paymentImageUrl: String
)
