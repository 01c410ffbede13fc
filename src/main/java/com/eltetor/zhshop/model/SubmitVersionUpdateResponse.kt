/*
 * Result of a version submission; both fields default to null when the key is absent.
 */
package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

data class SubmitVersionUpdateResponse(
    @SerializedName("message") val message: String? = null,
    @SerializedName("version_id") val versionId: String? = null
)
