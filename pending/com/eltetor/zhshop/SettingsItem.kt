package com.eltetor.zhshop

/**
 * Type defaults to SWITCH, so checked is only shown when type is SWITCH.
 */
data class SettingsItem(
    val title: String,
    val desc: String,
    val checked: Boolean = false,
    val valueText: String? = null,
    val type: SettingType = SettingType.SWITCH
)
