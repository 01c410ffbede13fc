package com.eltetor.zhshop

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.eltetor.zhshop.model.RejectedApp

/**
 * 被拒应用详情：拒绝广场（RejectedAppsActivity）点开的一行。
 * 整条记录以 JSON 放在 EXTRA_APP_JSON 中传入，直接显示，无需再次请求。
 */
class RejectedAppDetailActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rejected_app_detail)

        val app = intent.getStringExtra("EXTRA_APP_JSON")
            ?.let { runCatching { Gson().fromJson(it, RejectedApp::class.java) }.getOrNull() }
            ?: RejectedApp(id = intent.getStringExtra("EXTRA_APP_ID").orEmpty())
        title = app.name

        findViewById<TextView>(R.id.tvAppName).text = app.name.ifBlank { "未命名应用" }
        // 版本 · 开发者 · 分类，缺的项不显示
        findViewById<TextView>(R.id.tvVersion).text = listOfNotNull(
            app.version?.takeIf { it.isNotBlank() }?.let { "v$it" }, app.developerName, app.category?.name
        ).joinToString("  \u00b7  ")
        findViewById<TextView>(R.id.tvReason).text =
            "拒绝原因：" + (app.rejectReason?.takeIf { it.isNotBlank() } ?: "未提供具体原因")
        findViewById<TextView>(R.id.tvShortDesc).text = app.shortDesc.orEmpty()

        Glide.with(this)
            .load(app.iconUrl)
            .placeholder(R.drawable.ic_apps_24)
            .error(R.drawable.ic_apps_24)
            .into(findViewById<ImageView>(R.id.ivIcon))
    }
}
