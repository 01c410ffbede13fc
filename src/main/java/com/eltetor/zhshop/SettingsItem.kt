package com.eltetor.zhshop

/**
 * Type defaults to SWITCH, so isChecked is only shown when type is SWITCH.
 */
data class SettingsItem(
    val title: String,
    val desc: String,
    val isChecked: Boolean = false,
    val value: String? = null,
    val type: SettingType = SettingType.SWITCH
)
