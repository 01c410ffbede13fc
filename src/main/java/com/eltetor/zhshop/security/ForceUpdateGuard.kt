package com.eltetor.zhshop.security

/**
 * 强制更新守卫：发现强制更新后锁定网络（AuthInterceptor 只放行更新与下载请求），
 * 直到新版本安装。
 */
object ForceUpdateGuard {

    @Volatile
    private var updateRequiredLocked = false

    fun isUpdateRequiredLocked(): Boolean = updateRequiredLocked

    /** 更新检查发现强制更新时调用 */
    fun lockForUpdate() {
        updateRequiredLocked = true
    }
}
