/*
 * Parses a response body that carries only an optional message string.
 */
package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

data class SimpleActionResponse(@SerializedName("message") val message: String? = null)
