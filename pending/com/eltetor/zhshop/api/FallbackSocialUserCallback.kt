/*
 * Resolves a public profile for one social user from a user-list response, and every call it makes
 * to callback passes Result.success. A transport failure, a non-2xx status, an unreadable list or
 * a list with no matching entry each yield a minimal profile built from userId and fallbackName
 * with role "user". Only a matched list entry supplies avatar, bio, join date and the follow
 * flags. The callback runs at most once per call, and response.use closes the Response before
 * onResponse returns.
 */
package com.eltetor.zhshop.api

/**
 * Fallback lookup for a social user: returns the username even if profile details are unavailable.
 */
internal class FallbackSocialUserCallback(
    private val callback: (Result<com.eltetor.zhshop.model.UserPublicProfile>) -> Unit,
    private val userId: String,
    private val fallbackName: String
) : okhttp3.Callback {
    override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
        // Even on failure, still show the username
        callback(
            Result.success(
                com.eltetor.zhshop.model.UserPublicProfile(
                    id = userId,
                    username = fallbackName,
                    role = "user",
                )
            )
        )
    }
    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
        response.use { resp ->
            if (!resp.isSuccessful) {
                callback(
                    Result.success(
                        com.eltetor.zhshop.model.UserPublicProfile(
                            id = userId,
                            username = fallbackName,
                            role = "user",
                        )
                    )
                )
                // use is inline, so this return leaves onResponse itself, and the response is
                // still closed on the way out.
                return
            }
            // A null body stays null here; Gson then gives a null envelope, and reading .data on
            // it throws inside the try below, so listResp ends up null.
            val body = resp.body?.string()
            val listResp = try {
                val listType = object : com.google.gson.reflect.TypeToken<
                        com.eltetor.zhshop.model.ApiResponse<
                                com.eltetor.zhshop.model.SocialUserListResponse
                                >
                        >() {}.type
                SocialApi.gson.fromJson<com.eltetor.zhshop.model.ApiResponse<
                        com.eltetor.zhshop.model.SocialUserListResponse
                        >>(body, listType).data
            } catch (_: Throwable) {
                // Every parse error, including a null envelope, is swallowed here, so a malformed
                // list leads to the fallback profile rather than to a failure.
                null
            }
            // An id match, or a case-insensitive username match against userId, is preferred;
            // otherwise a case-insensitive username match against fallbackName is taken.
            val candidate = listResp?.list
                ?.firstOrNull { it.id == userId || it.username.equals(userId, ignoreCase = true) }
                ?: listResp?.list?.firstOrNull { it.username.equals(fallbackName, ignoreCase = true) }
            // Example: with userId "Alice" and a list entry {id "42", username "alice"}, the
            // case-insensitive username match wins, so the result carries id "42", not the userId
            // passed in.
            if (candidate != null) {
                callback(
                    Result.success(
                        com.eltetor.zhshop.model.UserPublicProfile(
                            id = candidate.id,
                            username = candidate.username.ifBlank { fallbackName },
                            avatarUrl = candidate.avatarUrl,
                            bio = candidate.bio,
                            role = candidate.role,
                            joinDate = candidate.createdAt,
                            isFollowing = candidate.isFollowing,
                            isSelf = candidate.isSelf,
                        )
                    )
                )
            } else {
                // Even without more details, return the username
                callback(
                    Result.success(
                        com.eltetor.zhshop.model.UserPublicProfile(
                            id = userId,
                            username = fallbackName,
                            role = "user",
                        )
                    )
                )
            }
        }
    }
}
