/*
 * A named TypeToken subclass carrying ApiResponse<FollowerListResponse> for Gson, its generic
 * argument surviving erasure.
 */
package com.eltetor.zhshop.api

import com.google.gson.reflect.TypeToken
import com.eltetor.zhshop.model.ApiResponse
import com.eltetor.zhshop.model.FollowerListResponse

class UserFollowersResponseType : TypeToken<ApiResponse<FollowerListResponse>>()
