/*
 * One page of reviews from JSON; missing keys default to an empty list, page 1, size 20.
 */
package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

data class ReviewListResponse(
    @SerializedName("list") val list: List<Review> = emptyList(),
    @SerializedName("total") val total: Int = 0,
    @SerializedName("page") val page: Int = 1,
    @SerializedName("page_size") val pageSize: Int = 20
)
