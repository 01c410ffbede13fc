/*
 * Captures the generic type ApiResponse<CollectionVisibilityResultData> so Gson can deserialize
 * that envelope despite erasure.
 */
package com.eltetor.zhshop.api

import com.google.gson.reflect.TypeToken
import com.eltetor.zhshop.model.ApiResponse
import com.eltetor.zhshop.model.CollectionVisibilityResultData

internal class CollectionVisibilityTypeToken : TypeToken<ApiResponse<CollectionVisibilityResultData>>()
