package com.eltetor.zhshop.model

import com.google.gson.annotations.SerializedName

/** Body for editing an app; all fields are optional */
data class EditAppRequest(
    @SerializedName("name")              val name: String? = null,
    @SerializedName("short_desc")        val shortDesc: String? = null,
    @SerializedName("description")       val description: String? = null,
    @SerializedName("category_id")       val categoryId: String? = null,
    @SerializedName("icon_url")          val iconUrl: String? = null,
    @SerializedName("developer_name")    val developerName: String? = null,
    @SerializedName("developer_website") val developerWebsite: String? = null,
    @SerializedName("developer_email")   val developerEmail: String? = null,
    @SerializedName("app_source")        val appSource: String? = null,
    @SerializedName("has_ads")           val hasAds: Boolean? = null,
    @SerializedName("requires_root")     val requiresRoot: Boolean? = null,
    @SerializedName("permissions")       val permissions: String? = null,
    @SerializedName("license_type")      val licenseType: String? = null,
    @SerializedName("dpi")               val dpi: String? = null,
    @SerializedName("screen_sizes")      val screenSizes: List<String>? = null,
    @SerializedName("min_os_version")    val minOsVersion: String? = null,
    @SerializedName("supported_languages") val supportedLanguages: List<String>? = null
)
