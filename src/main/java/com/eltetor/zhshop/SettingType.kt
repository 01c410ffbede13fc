package com.eltetor.zhshop

/**
 * 设置项的类型：SWITCH 显示开关，CLICK 显示数值标签并响应点击。
 */
enum class SettingType { SWITCH, CLICK }
