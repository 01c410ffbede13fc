/*
 * Describes a collection with its title, tags and items, parsed from JSON.
 */
package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/**
 * Only subscriptionCount and isSubscribed are var, so they can change after parsing; coverEmoji
 * keeps its folder emoji default when the key is absent.
 */
data class SocialCollectionDetail(
    @SerializedName("id")     val id: String = "",
    @SerializedName("title")       val title: String = "",
    @SerializedName("cover_emoji") val coverEmoji: String? = "📁",
    @SerializedName("tags")        val tags: List<String> = emptyList(),
    @SerializedName("items")       val items: List<CollectionAppItem> = emptyList(),
    @SerializedName("subscription_count") var subscriptionCount: Int = 0,
    @SerializedName("is_subscribed")      var isSubscribed: Boolean = false
)
