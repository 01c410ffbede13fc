/*
 * Parses a response that may carry a message, an error, both or neither.
 */
package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

data class SimpleMessageResponse(@SerializedName("message") val message: String? = null, @SerializedName("error") val error: String? = null)
