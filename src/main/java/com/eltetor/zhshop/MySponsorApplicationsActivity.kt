/*
 * Lists the user's sponsor applications in a wearable list and lets a reviewer approve or reject
 * the pending ones. onCreate binds the views, checks for a stored access token and starts
 * fetchApplications. fetchApplications loads JSON through OkHttp, parses it into
 * SponsorApplication objects and hands them to a new SponsorAppAdapter. Tapping a row opens
 * showAppDetailOrReview; for pending items this leads to promptAdminReview and then submitReview,
 * and a successful submit calls fetchApplications again to reload the list. OkHttp runs these
 * callbacks off the main thread, so every view change they make goes through runOnUiThread.
 */
package com.eltetor.zhshop

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import androidx.wear.widget.WearableRecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.eltetor.zhshop.api.AuthManager
import com.eltetor.zhshop.api.ListStyleManager
import com.eltetor.zhshop.api.NetworkClient
import com.eltetor.zhshop.model.SponsorApplication
import com.eltetor.zhshop.widget.BackgroundStyleManager
import java.io.IOException
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class MySponsorApplicationsActivity : BaseActivity() {

    private val TAG = "Sponsor"
    private lateinit var recyclerView: WearableRecyclerView
    private lateinit var progressBar: com.eltetor.zhshop.widget.LoadingView
    private lateinit var emptyState: TextView
    private lateinit var authManager: AuthManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_sponsor)

        BackgroundStyleManager.apply(this, BackgroundStyleManager.BgMode.FORUM)
        
        title = "我的赞助申请"
        authManager = AuthManager(this)

        recyclerView = findViewById(R.id.sponsorRecyclerView)
        progressBar = findViewById(R.id.sponsorProgress)
        emptyState = findViewById(R.id.sponsorEmpty)
        ListStyleManager.applyToRecyclerView(this, recyclerView)

        // The views are bound before this check, so the early finish still leaves recyclerView
        // initialized; returning here ensures no request is sent without a token.
        if (authManager.getAccessToken() == null) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        fetchApplications()
    }

    override fun onResume() {
        super.onResume()
        // Apply current list style
        if (::recyclerView.isInitialized) {
            ListStyleManager.applyToRecyclerView(this, recyclerView)
        }
        BackgroundStyleManager.apply(this, BackgroundStyleManager.BgMode.FORUM)
    }

    /**
     * Shows the spinner and hides the empty text, then fills the list asynchronously. Every
     * failure path (network error, non-2xx status, missing body or parse exception) ends with the
     * spinner hidden and the empty-state text shown.
     */
    private fun fetchApplications() {
        progressBar.visibility = View.VISIBLE
        emptyState.visibility = View.GONE

        val supabaseTest = NetworkClient.BASE_URL
        val url = "$supabaseTest/sponsor/my-applications"

        val request = Request.Builder()
            .url(url)
            .build()

        NetworkClient.getClient(this).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "fetch failed", e)
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    emptyState.visibility = View.VISIBLE
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response once the block ends; the body can be read as a string
                // only once, so it is kept in bodyStr for logging and parsing.
                response.use { resp ->
                    val bodyStr = resp.body?.string()
                    Log.d(TAG, "my-applications response: $bodyStr")
                    // The spinner is hidden before the status check, so it disappears on both
                    // success and error responses.
                    runOnUiThread { progressBar.visibility = View.GONE }

                    if (!resp.isSuccessful || bodyStr == null) {
                        runOnUiThread { emptyState.visibility = View.VISIBLE }
                        return
                    }

                    try {
                        val element = JsonParser.parseString(bodyStr)
                        // Accepts either a bare JSON array or an object that wraps the array under
                        // "data". Any other shape yields null, which produces an empty list and
                        // the empty-state text.
                        val arr = when {
                            element.isJsonArray -> element.asJsonArray
                            element.isJsonObject -> {
                                val data = element.asJsonObject.get("data")
                                if (data != null && data.isJsonArray) data.asJsonArray else null
                            }
                            else -> null
                        }

                        val list = mutableListOf<SponsorApplication>()
                        arr?.forEach { el ->
                            val o: JsonObject = el.asJsonObject
                            // Missing and JSON-null fields both become null. A field holding an
                            // object or array makes asString throw, and the whole parse fails.
                            fun getStr(k: String) = if (o.has(k) && !o.get(k).isJsonNull) o.get(k).asString else null
                            // A missing amount becomes 0.0, which the formatting code later shows
                            // as "0 元".
                            fun getDouble(k: String) = if (o.has(k) && !o.get(k).isJsonNull) o.get(k).asDouble else 0.0

                            list.add(
                                SponsorApplication(
                                    id = getStr("id") ?: "",
                                    amount = getDouble("amount"),
                                    message = getStr("message"),
                                    paymentImageUrl = getStr("payment_image_url"),
                                    status = getStr("status") ?: "pending",
                                    note = getStr("note"),
                                    createdAt = getStr("created_at"),
                                    reviewedAt = getStr("reviewed_at")
                                )
                            )
                        }

                        runOnUiThread {
                            if (list.isEmpty()) {
                                emptyState.visibility = View.VISIBLE
                            } else {
                                emptyState.visibility = View.GONE
                                // Each successful fetch replaces the adapter with a new one rather
                                // than updating the old list in place.
                                recyclerView.adapter = SponsorAppAdapter(list) { item ->
                                    showAppDetailOrReview(item)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "parse failed", e)
                        runOnUiThread { emptyState.visibility = View.VISIBLE }
                    }
                }
            }
        })
    }

    private fun showAppDetailOrReview(app: SponsorApplication) {
        // Whole amounts drop the decimals and others keep two places: 50.0 % 1.0 is 0.0, giving
        // "50 元", while 12.5 gives "12.50 元" in the default locale.
        val amountStr = if (app.amount % 1.0 == 0.0) "${app.amount.toInt()} 元" else "%.2f 元".format(Locale.getDefault(), app.amount)
        // Any status other than approved or rejected is labelled as pending here, but only the
        // exact value "pending" gets the review buttons below.
        val statusStr = when (app.status) {
            "approved" -> "已通过"
            "rejected" -> "已拒绝"
            else -> "待审核"
        }

        val sb = StringBuilder()
        sb.append("申请金额：$amountStr\n")
        sb.append("当前状态：$statusStr\n")
        // Optional lines (message, note and creation time) are added only when they are non-blank,
        // so the dialog never shows empty labels.
        if (!app.message.isNullOrBlank()) sb.append("赞助留言：${app.message}\n")
        if (!app.note.isNullOrBlank()) sb.append("审核备注：${app.note}\n")
        if (!app.createdAt.isNullOrBlank()) sb.append("申请时间：${app.createdAt}\n")
        
        val detailStr = sb.toString()

        if (app.status == "pending") {
            AlertDialog.Builder(this)
                .setTitle("赞助申请详情")
                .setMessage(detailStr)
                .setPositiveButton("审核通过") { _, _ ->
                    promptAdminReview(app, "approve")
                }
                .setNegativeButton("审核拒绝") { _, _ ->
                    promptAdminReview(app, "reject")
                }
                .setNeutralButton("关闭", null)
                .show()
        } else {
            AlertDialog.Builder(this)
                .setTitle("赞助申请详情")
                .setMessage(detailStr)
                .setPositiveButton("确定", null)
                .show()
        }
    }

    /**
     * action is sent to the server as is. Any value other than "approve" is labelled with the
     * reject wording in the title.
     */
    private fun promptAdminReview(app: SponsorApplication, action: String) {
        val noteInput = EditText(this).apply {
            hint = "请输入审核备注（选填）"
            setPadding(40, 30, 40, 30)
        }

        val actionStr = if (action == "approve") "通过" else "拒绝"
        AlertDialog.Builder(this)
            .setTitle("确认${actionStr} 赞助申请")
            .setView(noteInput)
            .setPositiveButton("确认提交") { _, _ ->
                val note = noteInput.text.toString().trim()
                submitReview(app.id, action, note)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun submitReview(applicationId: String, action: String, note: String) {
        // Builds a body such as {"action":"approve","note":"ok"}. The note key is omitted entirely
        // when the note is blank, rather than sent as an empty string.
        val bodyJson = JsonObject().apply {
            addProperty("action", action)
            if (note.isNotBlank()) addProperty("note", note)
        }

        val supabaseTest = NetworkClient.BASE_URL
        val url = "$supabaseTest/admin/sponsor/applications/$applicationId/review"

        val mediaType = "application/json".toMediaType()
        val request = Request.Builder()
            .url(url)
            .post(bodyJson.toString().toRequestBody(mediaType))
            .build()

        NetworkClient.getClient(this).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@MySponsorApplicationsActivity, "网络错误: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { resp ->
                    val responseBody = resp.body?.string()
                    runOnUiThread {
                        // Only 200 and 201 count as success. Other 2xx codes fall through to the
                        // generic failure toast, which shows the code and the raw body.
                        if (resp.code == 200 || resp.code == 201) {
                            Toast.makeText(this@MySponsorApplicationsActivity, "审核成功", Toast.LENGTH_SHORT).show()
                            // Reloading here rebuilds the adapter, so the reviewed item shows its
                            // new status and no longer offers review buttons.
                            fetchApplications() // Refresh the list
                        } else if (resp.code == 403) {
                            Toast.makeText(this@MySponsorApplicationsActivity, "仅超级管理员可审核 (403)", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(this@MySponsorApplicationsActivity, "操作失败 (${resp.code}): $responseBody", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })
    }

    /**
     * Inner class so that it can reach the activity's resources. It shows a fixed list and never
     * changes after it is built.
     */
    inner class SponsorAppAdapter(
        private val items: List<SponsorApplication>,
        private val onItemClick: (SponsorApplication) -> Unit
    ) : RecyclerView.Adapter<SponsorAppAdapter.VH>() {

        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            private val amountTv: TextView = view.findViewById(R.id.sponsorAmount)
            private val statusTv: TextView = view.findViewById(R.id.sponsorStatus)
            private val messageTv: TextView = view.findViewById(R.id.sponsorMessage)
            private val noteTv: TextView = view.findViewById(R.id.sponsorNote)
            private val dateTv: TextView = view.findViewById(R.id.sponsorDate)

            fun bind(app: SponsorApplication) {
                amountTv.text = if (app.amount % 1.0 == 0.0) "${app.amount.toInt()} 元" else "%.2f 元".format(Locale.getDefault(), app.amount)

                // Known statuses get a translated label and a colour. Unknown statuses show their
                // raw text in the fallback grey.
                val (statusLabel, statusColor) = when (app.status) {
                    "approved" -> Pair("已通过", 0xFF4CAF50.toInt())
                    "rejected" -> Pair("已拒绝", 0xFFF44336.toInt())
                    "pending" -> Pair("待审核", 0xFFFFA000.toInt())
                    else -> Pair(app.status, 0xFF999999.toInt())
                }
                statusTv.text = statusLabel
                statusTv.setTextColor(statusColor)

                if (!app.message.isNullOrBlank()) {
                    messageTv.visibility = View.VISIBLE
                    messageTv.text = "留言：${app.message}"
                } else {
                    messageTv.visibility = View.GONE
                }
                if (!app.note.isNullOrBlank()) {
                    noteTv.visibility = View.VISIBLE
                    noteTv.text = "审核备注：${app.note}"
                } else {
                    noteTv.visibility = View.GONE
                }
                // Keeps at most the first ten characters of createdAt; a null value gives empty
                // text.
                dateTv.text = app.createdAt?.take(10) ?: ""
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_sponsor_application, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            // Apply current card style
            com.eltetor.zhshop.api.CardStyleManager.apply(holder.itemView)
            val item = items[position]
            holder.bind(item)
            // The listener captures the item for this position, and it is reset on each bind so a
            // recycled view never opens the wrong application.
            holder.itemView.setOnClickListener { onItemClick(item) }
        }

        override fun getItemCount() = items.size
    }
}
