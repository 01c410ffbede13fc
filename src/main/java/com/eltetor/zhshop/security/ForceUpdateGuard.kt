package com.eltetor.zhshop.security

import android.content.Context
import com.eltetor.zhshop.api.UpdateChecker

/**
 * 强制更新守卫：发现强制更新后锁定网络（AuthInterceptor 只放行更新与下载请求），
 * 直到新版本安装。
 */
object ForceUpdateGuard {

    private const val PREFS = "force_update_prefs"
    private const val KEY_SKIPPED_VERSION = "skipped_version"

    @Volatile
    private var updateRequiredLocked = false

    // 本进程内强制更新页是否已启动过（可选更新页不占用这次启动）
    @Volatile
    private var activityLaunched = false

    // 被绕过后重启强更页的许可，每个进程只有一次
    @Volatile
    private var bypassRelaunchUsed = false

    fun isUpdateRequiredLocked(): Boolean = updateRequiredLocked

    /** 更新检查发现强制更新时调用 */
    fun lockForUpdate() {
        // One-way here: nothing in this object clears the lock.
        updateRequiredLocked = true
    }

    /**
     * 检查本应用是否有新版本（版本来源为 UpdateChecker）。强制更新会先锁定网络；
     * 用户跳过的可选版本按最新处理。回调可能在任意线程到达；检查失败时两个回调都不调用。
     */
    fun check(
        context: Context,
        onNeedUpdate: (
            latestVersionName: String,
            downloadUrl: String,
            changelog: String?,
            sizeBytes: String?,
            forceUpdate: Boolean,
            updateAppId: String?,
            updateAppName: String?,
            updateAppIconUrl: String?
        ) -> Unit,
        onUpToDate: (proofToken: String) -> Unit
    ) {
        // The pending check captures only the application context, not the caller's Activity.
        val appContext = context.applicationContext
        // A forced update locks the network before any callback and ignores the skipped version.
        // Only an optional version equal to the skipped one is reported up to date.
        UpdateChecker.check(
            appContext,
            onNeedUpdate = { version, url, changelog, size, force, appId, appName, iconUrl ->
                if (force) lockForUpdate()
                if (!force && version == skippedVersion(appContext)) onUpToDate(IntegrityGuard.issueProof())
                else onNeedUpdate(version, url, changelog, size, force, appId, appName, iconUrl)
            },
            onUpToDate = { onUpToDate(IntegrityGuard.issueProof()) }
        )
    }

    fun wasActivityLaunchedThisProcess(): Boolean = activityLaunched

    fun markActivityLaunched() {
        // This only counts while locked, so an optional update page does not use up the single
        // launch.
        if (updateRequiredLocked) activityLaunched = true
    }

    /** 取得一次性的重启许可；已被取用时返回 false */
    @Synchronized
    fun tryAcquireBypassRelaunchPermit(): Boolean {
        // The check and the set run under one lock, so two concurrent callers cannot both get the
        // permit.
        if (bypassRelaunchUsed) return false
        bypassRelaunchUsed = true
        return true
    }

    /** 重启强更页前清除启动标记，使新实例不被“只允许启动一次”挡下 */
    fun clearActivityLaunchedForBypassRelaunch() {
        activityLaunched = false
    }

    /** 记录用户跳过的可选更新版本，之后检查到同一版本时不再提示 */
    fun saveSkippedVersion(context: Context, version: String) {
        // apply() writes asynchronously. A later skippedVersion read in the same process still
        // sees the new value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_SKIPPED_VERSION, version).apply()
    }

    private fun skippedVersion(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SKIPPED_VERSION, null)
}
