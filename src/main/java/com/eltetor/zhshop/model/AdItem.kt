package com.eltetor.zhshop.model

/**
 * 首页 Banner 广告（/android/ads）。与 ui.AdResponse 是同一份数据，沿用其定义。
 */
typealias AdItem = com.eltetor.zhshop.ui.AdResponse
