/*
 * Keeps the generic ApiResponse<UserPublicProfile> type for the envelope parse in
 * PublicProfileCallback.
 */
package com.eltetor.zhshop.api

import com.google.gson.reflect.TypeToken
import com.eltetor.zhshop.model.ApiResponse
import com.eltetor.zhshop.model.UserPublicProfile

internal class PublicProfileTypeToken : TypeToken<ApiResponse<UserPublicProfile>>()
