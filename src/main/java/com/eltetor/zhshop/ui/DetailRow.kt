/*
 * Defines a closed set of immutable row variants, each a data class holding the values for one
 * kind of row, so equality and copy come from their fields; since the parent is sealed, a when
 * over a DetailRow can cover every variant without an else branch.
 */
package com.eltetor.zhshop.ui

import com.eltetor.zhshop.model.AppVersion
import com.eltetor.zhshop.util.PermissionHelper

/**
 * 多类型详情行
 */
sealed class DetailRow {
    /**
     * Trailing fields default to null, so callers may omit them.
     */
    data class Header(val iconUrl: String?, val name: String, val stats: String,
                      val packageUrl: String?, val isLiked: Boolean,
                      val shortDesc: String? = null,
                      val categoryName: String? = null, val zoneName: String? = null) : DetailRow()
    data class Screenshots(val urls: List<String>) : DetailRow()
    data class Description(val text: String, val shortDesc: String? = null) : DetailRow()
    data class Permissions(val permissions: List<PermissionHelper.PermissionItem>) : DetailRow()
    data class Versions(val versions: List<AppVersion>) : DetailRow()
    /**
     * Only developerName is required; certification defaults to false.
     */
    data class DeveloperCard(val developerId: String?, val developerName: String, val developerAvatar: String?, val isCertified: Boolean = false, val roleLabel: String? = null) : DetailRow()
    data class TechSpecs(val items: List<SpecItem>) : DetailRow()
    data class Changelog(val text: String) : DetailRow()
    /**
     * Developer fields are optional and default to null.
     */
    data class MoreInfo(val text: String, val developerId: String? = null, val developerName: String? = null, val developerAvatar: String? = null) : DetailRow()
}
