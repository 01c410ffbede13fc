/*
 * Captures ApiResponse<ReviewLikeResultData> as a Gson type so LikeReviewCallback can parse the
 * envelope.
 */
package com.eltetor.zhshop.api

import com.google.gson.reflect.TypeToken
import com.eltetor.zhshop.model.ApiResponse
import com.eltetor.zhshop.model.ReviewLikeResultData

internal class LikeReviewTypeToken : TypeToken<ApiResponse<ReviewLikeResultData>>()
