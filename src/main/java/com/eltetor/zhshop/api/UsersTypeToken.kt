/*
 * Captures ApiResponse<SocialUserListResponse> for UsersCallback, since erasure would drop the
 * type argument.
 */
package com.eltetor.zhshop.api

import com.google.gson.reflect.TypeToken
import com.eltetor.zhshop.model.ApiResponse
import com.eltetor.zhshop.model.SocialUserListResponse

internal class UsersTypeToken : TypeToken<ApiResponse<SocialUserListResponse>>()
