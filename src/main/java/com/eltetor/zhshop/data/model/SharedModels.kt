package com.eltetor.zhshop.data.model

// 与 Activity 版本（com.eltetor.zhshop.model）同形的模型：两个版本共用同一份定义。

typealias ApiResponse<T> = com.eltetor.zhshop.model.ApiResponse<T>
typealias AppVersion = com.eltetor.zhshop.model.AppVersion
typealias AuthUser = com.eltetor.zhshop.model.AuthUser
typealias DeveloperInfo = com.eltetor.zhshop.model.Developer
/**
 * Uploading an app sends the same request shape as editing one in the Activity version.
 */
typealias UploadAppRequest = com.eltetor.zhshop.model.EditAppRequest
typealias UserBadge = com.eltetor.zhshop.model.UserBadge
typealias UserStats = com.eltetor.zhshop.model.UserStats
