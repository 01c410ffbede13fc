package com.eltetor.zhshop.api

import com.google.gson.reflect.TypeToken
import com.eltetor.zhshop.model.ApiResponse
import com.eltetor.zhshop.model.ReviewReplyResultData

// Helper: provide TypeToken for Gson parsing
class ReviewReplyResultTypeToken : TypeToken<ApiResponse<ReviewReplyResultData>>()
