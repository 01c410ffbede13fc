/*
 * Body for submitting a new app version; its property names differ from the JSON keys, for example
 * updateContent is sent as changelog.
 */
package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

data class SubmitVersionUpdateRequest(
    @SerializedName("version_number") val updateVersionNumber: String,
    @SerializedName("changelog") val updateContent: String,
    @SerializedName("apk_url") val packageUrl: String,
    @SerializedName("package_size") val packageSize: Long? = null,
    @SerializedName("apk_metadata") val localApkMeta: Map<String, Any?>? = null
)
