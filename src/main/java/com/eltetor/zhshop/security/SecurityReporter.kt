package com.eltetor.zhshop.security

import android.content.Context
import com.eltetor.zhshop.api.NetworkClient
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

/**
 * 安全上报：检查结果与强制更新绕过异步上报到后端；
 * 未上报的风险项通过下一个请求的 X-Client-Risk 头带出。
 */
object SecurityReporter {

    private val pendingRisks = LinkedHashSet<String>()

    @Synchronized
    fun addRisk(reasons: List<String>) {
        pendingRisks.addAll(reasons)
    }

    /** 取出并清空待上报风险，没有时返回 null */
    @Synchronized
    fun getPendingRiskHeader(): String? {
        if (pendingRisks.isEmpty()) return null
        // Reasons are joined with ',' and no escaping, e.g. ["hook:x", "tracer:12"] becomes
        // "hook:x,tracer:12".
        val header = pendingRisks.joinToString(",")
        // Cleared on read, so each pending reason is handed out by only one call.
        pendingRisks.clear()
        return header
    }

    fun reportSecurityCheck(context: Context, result: IntegrityGuard.IntegrityResult) {
        // Reasons are queued for the header as well as posted here, so they still leave the device
        // if this POST fails.
        addRisk(result.criticalReasons + result.warnings)
        send(context, JSONObject()
            .put("type", "security_check")
            .put("critical", result.hasCriticalRisk)
            .put("reasons", JSONArray(result.criticalReasons + result.warnings)))
    }

    fun reportForceUpdateBypass(context: Context, message: String) {
        addRisk(listOf("ForceUpdate_Bypass"))
        send(context, JSONObject().put("type", "force_update_bypass").put("message", message))
    }

    // 发出即返回，不等待结果
    private fun send(context: Context, payload: JSONObject) {
        val request = Request.Builder()
            .url("${NetworkClient.BASE_URL}/security/report")
            .post(payload.toString().toRequestBody("application/json".toMediaType()))
            .build()
        NetworkClient.getClient(context).newCall(request).enqueue(object : Callback {
            // Failures are dropped without retry, and the pending header is the other path out.
            override fun onFailure(call: Call, e: IOException) {}
            // Closing the response releases the connection without reading the body.
            override fun onResponse(call: Call, response: Response) = response.close()
        })
    }
}
