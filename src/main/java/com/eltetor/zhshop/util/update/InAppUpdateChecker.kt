/*
 * Decides from the server's app config whether this build needs an update and how urgently, and
 * publishes the outcome as one UpdateState through LiveData. checkAsync runs doCheck on an IO
 * coroutine and writes the result on the main thread. Each failure path yields a NONE state with
 * checked set. doCheck tests its rules in a fixed priority: maintenance, blocked list, force
 * threshold, newer version, user skip, then the min threshold. skipCurrentVersion and dismiss only
 * lower the published level to NONE and keep the config.
 */
package com.eltetor.zhshop.util.update

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.eltetor.zhshop.data.api.RetrofitClient
import com.eltetor.zhshop.data.model.AppConfig
import com.eltetor.zhshop.util.ZHSettings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 应用内更新检查器 — 根据后台 app-config（force/min/latest/blocked/maintenance）判断更新状态。
 */
object InAppUpdateChecker {

    private const val TAG = "InAppUpdateChecker"

    /** 当前构建的版本代码。 */
    private const val BUILD_VERSION_CODE = 16

    enum class UpdateLevel {
        NONE,         // 无需更新
        OPTIONAL,     // 可选升级
        RECOMMENDED,  // 建议升级
        FORCE,        // 强制升级
        MAINTENANCE,  // 服务维护
        BLOCKED,      // 版本封禁
    }

    data class UpdateState(
        val level: UpdateLevel = UpdateLevel.NONE,
        val config: AppConfig? = null,
        val message: String? = null,
        val checked: Boolean = false,
    ) {
        /**
         * True for every level except NONE.
         */
        val shouldShowDialog: Boolean
            get() = level == UpdateLevel.OPTIONAL ||
                    level == UpdateLevel.RECOMMENDED ||
                    level == UpdateLevel.FORCE ||
                    level == UpdateLevel.MAINTENANCE ||
                    level == UpdateLevel.BLOCKED

        /**
         * True only for the three levels that stop use of the app; OPTIONAL and RECOMMENDED show a
         * dialog without blocking.
         */
        val shouldBlockApp: Boolean
            get() = level == UpdateLevel.FORCE ||
                    level == UpdateLevel.MAINTENANCE ||
                    level == UpdateLevel.BLOCKED
    }

    private val _state = MutableLiveData(UpdateState())
    val state: LiveData<UpdateState> = _state

    /**
     * SupervisorJob keeps one failed check from cancelling the scope, so later calls can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * This flag is cleared on the main thread only after the state is written, so a call made
     * while a check is running returns early.
     */
    private var checking = false

    /**
     * 异步检查一次，结果通过 [state] LiveData 返回，失败时静默。
     * 检查进行中时重复调用会被忽略。
     */
    fun checkAsync() {
        if (checking) return
        checking = true
        scope.launch {
            val result = try {
                doCheck()
            } catch (e: Throwable) {
                Log.w(TAG, "update check failed", e)
                null
            }
            withContext(Dispatchers.Main) {
                // When doCheck threw, the result is null, and the state is still marked as checked
                // so observers can tell a finished check from the initial one.
                _state.value = result ?: UpdateState(checked = true)
                checking = false
            }
        }
    }

    private suspend fun doCheck(): UpdateState {
        val resp = try {
            RetrofitClient.getApiService().getAppConfig()
        } catch (_: Throwable) {
            return UpdateState(checked = true)
        }
        if (!resp.isSuccessful) {
            Log.d(TAG, "getAppConfig http ${resp.code()}")
            return UpdateState(checked = true)
        }
        val cfg = resp.body()?.data ?: return UpdateState(checked = true)

        // 1. 维护模式（最高优先级，立即阻断）
        if (cfg.maintenanceMode) {
            return UpdateState(
                level = UpdateLevel.MAINTENANCE,
                config = cfg,
                message = cfg.maintenanceMessage ?: "服务器维护中，请稍后再试",
                checked = true,
            )
        }
        // 2. 版本封禁
        if (cfg.blockedVersions.contains(BUILD_VERSION_CODE)) {
            return UpdateState(
                level = UpdateLevel.BLOCKED,
                config = cfg,
                message = "当前版本已被禁用，请更新到最新版",
                checked = true,
            )
        }
        // 3. 强制升级
        if (cfg.forceUpdateBelow > 0 && BUILD_VERSION_CODE < cfg.forceUpdateBelow) {
            return UpdateState(
                level = UpdateLevel.FORCE,
                config = cfg,
                message = "当前版本过旧，必须更新后才能继续使用",
                checked = true,
            )
        }
        // 4. 判断是否有新版
        val latest = cfg.latestVersionCode
        // A latest code equal to the build also counts as no update.
        if (latest <= BUILD_VERSION_CODE) {
            return UpdateState(level = UpdateLevel.NONE, config = cfg, checked = true)
        }
        // 5. 用户跳过版本判断（防重复弹框）
        if (ZHSettings.skipVersionCode == latest) {
            return UpdateState(level = UpdateLevel.NONE, config = cfg, checked = true)
        }
        // 6. OPTIONAL vs RECOMMENDED：当前版本低于 min_version_code 算推荐
        val level = if (cfg.minVersionCode > 0 && BUILD_VERSION_CODE < cfg.minVersionCode) {
            UpdateLevel.RECOMMENDED
        } else {
            UpdateLevel.OPTIONAL
        }
        return UpdateState(
            level = level,
            config = cfg,
            message = "发现新版本 v${cfg.latestVersionName ?: latest}",
            checked = true,
        )
    }

    /** 用户选择跳过本次新版本 */
    fun skipCurrentVersion() {
        // Does nothing before a config has been fetched. Otherwise it stores the latest code so
        // that step 5 of doCheck suppresses that version.
        _state.value?.config?.let {
            ZHSettings.skipVersionCode = it.latestVersionCode
            _state.postValue(_state.value?.copy(level = UpdateLevel.NONE))
        }
    }

    /** 用户选择稍后（仅清弹框，不写跳过标记） */
    fun dismiss() {
        // The skip setting is left unchanged, so the next checkAsync may show the dialog again.
        _state.postValue(_state.value?.copy(level = UpdateLevel.NONE))
    }
}
