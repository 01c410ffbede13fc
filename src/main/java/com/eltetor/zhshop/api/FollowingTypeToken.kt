/*
 * Named TypeToken subclass capturing ApiResponse<FollowingListResponse>, which FollowingCallback
 * uses to parse the envelope.
 */
package com.eltetor.zhshop.api

import com.google.gson.reflect.TypeToken
import com.eltetor.zhshop.model.ApiResponse
import com.eltetor.zhshop.model.FollowingListResponse

internal class FollowingTypeToken : TypeToken<ApiResponse<FollowingListResponse>>()
