/*
 * Drives one editing screen that either creates a forum post or replies to one, depending on the
 * EXTRA_IS_REPLY flag read in onCreate. For a new post, image links come from two places: URL rows
 * typed into imageUrlsContainer, and device images that are compressed to JPEG on a worker thread,
 * sent base64-encoded to the common-data endpoint and tracked in pendingImages until a reference
 * comes back. submit validates the form, merges both image sources into a JSON map and posts it
 * asynchronously; a 2xx response finishes the activity with RESULT_OK. Board choice and image
 * picking both come back through onActivityResult, keyed by the two request codes. A second upload
 * path asks oss/sign for a signed URL, PUTs the file there, and reads the sign response in many
 * shapes through deepCollectSignItems and str.
 */
package com.eltetor.zhshop

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.eltetor.zhshop.api.AuthManager
import com.eltetor.zhshop.api.NetworkClient
import com.eltetor.zhshop.model.ApiResponse

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * 发布帖子 / 回复帖子 的编辑页。
 *
 * - 发帖：标题 + 版块 + 昵称 + 正文 + 图片链接（上限 8 条）。
 * - 回帖：只填昵称 + 正文。
 */
class CreateItemActivity : BaseActivity() {

    /**
     * These request codes tell apart the two startActivityForResult callers, and onActivityResult
     * branches on them.
     */
    companion object {
        private const val REQUEST_SELECT_BOARD = 2001
        private const val REQUEST_PICK_IMAGE = 2002
    }

    private lateinit var editTitle: EditText
    private lateinit var editNickname: EditText
    private lateinit var editContent: EditText
    private lateinit var btnSubmit: Button
    private lateinit var btnSelectBoard: Button
    private lateinit var btnAddImage: Button
    private lateinit var pageTitle: TextView
    private lateinit var imageUrlsContainer: LinearLayout
    private lateinit var imagesSection: View

    /**
     * Set once in onCreate and never changed. It decides which views are shown, whether the login
     * check runs, and which endpoint and fields submit uses.
     */
    private var isReply: Boolean = false
    private var postId: String? = null
    /**
     * For a new post, boardId must be non-null before submit will send anything. It comes from the
     * intent or from the board picker's result. boardName only feeds the button label.
     */
    private var boardId: String? = null
    private var boardName: String? = null

    /** 正在/已经完成上传的图片（顺序即展示顺序） */
    private val pendingImages = mutableListOf<PendingImage>()

    /**
     * refreshImageViews derives each row's look from these fields. failed shows a red tint. A null
     * publicUrl without failed shows the spinner. Anything else is shown as done. The upload
     * callback changes the fields on the UI thread, because the uploader delivers onComplete
     * through runOnUiThread.
     */
    private data class PendingImage(
        val uri: Uri,
        var publicUrl: String? = null,
        var uploading: Boolean = false,
        var failed: Boolean = false,
        var failReason: String? = null,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_item)

        // The extras are read before any view setup because the reply/post mode chosen here
        // decides the layout below.
        isReply = intent.getBooleanExtra("EXTRA_IS_REPLY", false)
        postId = intent.getStringExtra("EXTRA_POST_ID")
        boardId = intent.getStringExtra("EXTRA_BOARD_ID")
        boardName = intent.getStringExtra("EXTRA_BOARD_NAME")

        editTitle = findViewById(R.id.editTitle)
        editNickname = findViewById(R.id.editNickname)
        editContent = findViewById(R.id.editContent)
        btnSubmit = findViewById(R.id.btnSubmit)
        btnSelectBoard = findViewById(R.id.btnSelectBoard)
        btnAddImage = findViewById(R.id.btnAddImage)
        pageTitle = findViewById(R.id.pageTitle)
        imageUrlsContainer = findViewById(R.id.imageUrlsContainer)
        imagesSection = findViewById(R.id.imagesSection)

        // Only new posts need a stored access token. A reply skips this check. Returning right
        // after finish() stops the rest of onCreate from wiring listeners on a closing activity.
        if (!isReply) {
            val tokenManager = AuthManager(this)
            val token = tokenManager.getAccessToken()
            if (token.isNullOrEmpty()) {
                Toast.makeText(this, "请先登录后再发帖", Toast.LENGTH_LONG).show()
                finish()
                return
            }
        }

        if (isReply) {
            pageTitle.text = "回复帖子"
            editTitle.visibility = View.GONE
            // In post mode the nickname field's visibility is not touched, so it stays as the
            // layout defines it.
            editNickname.visibility = View.VISIBLE
            btnSelectBoard.visibility = View.GONE
            imagesSection.visibility = View.GONE
        } else {
            pageTitle.text = "发布帖子"
            editTitle.visibility = View.VISIBLE
            btnSelectBoard.visibility = View.VISIBLE
            imagesSection.visibility = View.VISIBLE
            updateBoardButton()
            // The picked board comes back in onActivityResult under REQUEST_SELECT_BOARD, as
            // EXTRA_BOARD_ID and EXTRA_BOARD_NAME.
            btnSelectBoard.setOnClickListener {
                val intent = Intent(this, ForumCategoryActivity::class.java)
                intent.putExtra("EXTRA_PICK_MODE", true)
                startActivityForResult(intent, REQUEST_SELECT_BOARD)
            }
            btnAddImage.setOnClickListener { addEmptyUrlRow() }
            findViewById<View>(R.id.btnPickImage).setOnClickListener { openImagePicker() }
        }

        btnSubmit.setOnClickListener { submit() }
    }

    // ================= 动态图片输入行 =================

    private fun addEmptyUrlRow(initialUrl: String = "") {
        // The cap counts every child of imageUrlsContainer, including rows that refreshImageViews
        // inflates for picked images. Typed rows and picked rows therefore share the limit of 8.
        val currentCount = imageUrlsContainer.childCount
        if (currentCount >= 8) {
            Toast.makeText(this, "最多添加 8 张图片链接", Toast.LENGTH_SHORT).show()
            return
        }

        // Pixel sizes are density times dp. For example, at density 2.0 the 56dp thumbnail is 112
        // px and the 8dp margins are 16 px.
        val dp = resources.displayMetrics.density

        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = (8 * dp).toInt() }
            gravity = android.view.Gravity.CENTER_VERTICAL
        }

        val thumbSize = (56 * dp).toInt()
        val thumb = ImageView(this).apply {
            layoutParams = LinearLayout.LayoutParams(thumbSize, thumbSize).apply {
                marginEnd = (8 * dp).toInt()
            }
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(0x33FFFFFF.toInt())
            setImageResource(R.drawable.ic_gallery_24)
        }

        // A width of 0 with weight 1 makes the field take all the space between the thumbnail and
        // the delete button.
        val edit = EditText(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            )
            hint = "粘贴公开图片链接，如 https://xxx/a.jpg"
            setTextSize(13f)
            setTextColor(0xFFFFFFFF.toInt())
            setHintTextColor(0x99FFFFFF.toInt())
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_VARIATION_URI
            isSingleLine = true
            setBackgroundColor(Color.parseColor("#1AFFFFFF"))
            setPadding(
                (8 * dp).toInt(), (8 * dp).toInt(),
                (8 * dp).toInt(), (8 * dp).toInt()
            )
        }
        // 输入 URL 时实时预览
        edit.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // The preview reloads on every keystroke once the trimmed text starts with "http" in
            // any case. Each Glide load into the same ImageView replaces the previous request. Any
            // other text puts the gallery placeholder back.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val url = s?.toString()?.trim().orEmpty()
                if (url.isNotEmpty() && url.startsWith("http", ignoreCase = true)) {
                    Glide.with(this@CreateItemActivity)
                        .load(url)
                        .centerCrop()
                        .placeholder(R.drawable.ic_gallery_24)
                        .error(R.drawable.ic_broken_image_24)
                        .into(thumb)
                } else {
                    thumb.setImageResource(R.drawable.ic_gallery_24)
                }
            }
            override fun afterTextChanged(s: android.text.Editable?) {}
        })
        // The text is set after the watcher is attached, so a prefilled URL shows its preview at
        // once.
        if (initialUrl.isNotBlank()) edit.setText(initialUrl)

        val delBtn = ImageButton(this).apply {
            val size = (36 * dp).toInt()
            layoutParams = LinearLayout.LayoutParams(size, size).apply {
                marginStart = (4 * dp).toInt()
            }
            setImageResource(R.drawable.ic_close_24)
            background = null
            // Removing the view is enough, because submit reads typed URLs straight from the live
            // views and keeps no other record of them.
            setOnClickListener {
                imageUrlsContainer.removeView(row)
            }
        }

        row.addView(thumb)
        row.addView(edit)
        row.addView(delBtn)

        imageUrlsContainer.addView(row)
    }

    private fun openImagePicker() {
        // This cap counts only pendingImages, not typed rows.
        if (pendingImages.size >= 8) {
            Toast.makeText(this, "最多添加 8 张图片", Toast.LENGTH_SHORT).show()
            return
        }
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            // Multiple selection is off because onActivityResult reads only data.data, a single
            // Uri.
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        }
        startActivityForResult(Intent.createChooser(intent, "选择图片"), REQUEST_PICK_IMAGE)
    }

    private fun addImageAndUpload(uri: Uri) {
        // The entry starts with uploading true and no publicUrl, so the first refresh shows it
        // with a spinner.
        val pending = PendingImage(uri = uri, uploading = true)
        pendingImages.add(pending)
        refreshImageViews()

        // The callback already runs on the UI thread. The captured pending object is updated by
        // reference, so if the user removed it in the meantime, the update lands on a detached
        // entry and the list is unaffected.
        uploadImageViaCommonApi(uri) { publicUrl, reason ->
            pending.uploading = false
            if (publicUrl == null) {
                pending.failed = true
                pending.failReason = reason
                runOnUiThread {
                    val msg = if (!reason.isNullOrBlank())
                        "图片上传失败：$reason" else "图片上传失败"
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                    Log.e("CreateItem", "upload failed: $msg")
                    refreshImageViews()
                }
            } else {
                pending.publicUrl = publicUrl
                pending.failed = false
                pending.failReason = null
                runOnUiThread { refreshImageViews() }
            }
        }
    }

    private fun refreshImageViews() {
        // Rebuilds every row from scratch: it clears every child of the container, then inflates
        // one row per pending image in list order.
        imageUrlsContainer.removeAllViews()
        pendingImages.forEachIndexed { idx, img ->
            val row = LayoutInflater.from(this)
                .inflate(R.layout.item_image_url_input, imageUrlsContainer, false)
            val imageView = row.findViewById<ImageView>(R.id.imagePreview)
            val progress = row.findViewById<ProgressBar>(R.id.uploadProgress)
            val removeBtn = row.findViewById<ImageButton>(R.id.btnRemoveImage)
            try {
                // The preview always shows the local Uri, whatever the upload state.
                Glide.with(this).load(img.uri).centerCrop().into(imageView)
            } catch (e: Exception) {}

            when {
                // failed is checked first, so a failed entry, whose publicUrl is still null, gets
                // the red tint and not the spinner.
                img.failed -> {
                    progress.visibility = View.GONE
                    imageView.setColorFilter(0x88FF0000.toInt(), android.graphics.PorterDuff.Mode.MULTIPLY)
                }
                img.publicUrl == null -> {
                    progress.visibility = View.VISIBLE
                    imageView.colorFilter = null
                }
                else -> {
                    progress.visibility = View.GONE
                    imageView.colorFilter = null
                }
            }
            // idx is captured when the row is built. It stays valid because each removal rebuilds
            // all rows, so row positions match list positions again.
            removeBtn.setOnClickListener {
                pendingImages.removeAt(idx)
                refreshImageViews()
            }
            imageUrlsContainer.addView(row)
        }
    }

    // ---------- 上传流程辅助：容忍各种后端字段命名 ----------

    /** 判断 JSON 对象是否像一个签名项（含任一必需字段即可） */
    private fun looksLikeSignItem(o: JsonObject): Boolean {
        // Any one key is enough; for example {"url": "..."} qualifies. The caller later insists on
        // uploadUrl/publicUrl (or their snake_case forms) and fails with a reason if they are
        // missing.
        return o.has("uploadUrl") || o.has("upload_url") ||
                o.has("publicUrl") || o.has("public_url") ||
                o.has("url") || o.has("signedUrl")
    }

    /**
     * 深度遍历 JSON，返回第一组“看起来像签名项”的 JsonObject。
     * 支持以下结构：
     *   1) [ {...} ]
     *   2) { "items": [ {...} ] } / { "list": [ {...} ] }
     *   3) { "items": { "k": {...} } } （字典形态，key 作为 slot）
     *   4) { 任意键: { ... } }
     */
    private fun deepCollectSignItems(root: JsonElement?): List<Pair<String?, JsonObject>> {
        // The search order is: a top-level array, the array forms of items/list, their dictionary
        // forms, direct children of this level, then recursion into children in entry order. The
        // first non-empty match wins. For {"data":{"items":[{"uploadUrl":..}]}}, "data" itself
        // doesn't look like an item, so the recursion into it finds the items array.
        if (root == null || root.isJsonNull) return emptyList()
        if (root.isJsonArray) {
            return root.asJsonArray
                .filter { it.isJsonObject && looksLikeSignItem(it.asJsonObject) }
                .map { null to it.asJsonObject }
        }
        if (!root.isJsonObject) return emptyList()
        val obj = root.asJsonObject

        // 先看常见键：items / list 的数组形态
        for (key in listOf("items", "list")) {
            val v = obj.get(key)
            if (v != null && !v.isJsonNull && v.isJsonArray) {
                val filtered = v.asJsonArray.filter { it.isJsonObject && looksLikeSignItem(it.asJsonObject) }
                if (filtered.isNotEmpty()) return filtered.map { null to it.asJsonObject }
            }
        }

        // 再看 items / list 的字典形态
        for (key in listOf("items", "list")) {
            val v = obj.get(key)
            if (v != null && !v.isJsonNull && v.isJsonObject) {
                // In dictionary form, each key is returned as the pair's first value (the slot).
                // The array forms return null there.
                val pairs = v.asJsonObject.entrySet()
                    .filter { it.value.isJsonObject && looksLikeSignItem(it.value.asJsonObject) }
                    .map { it.key to it.value.asJsonObject }
                if (pairs.isNotEmpty()) return pairs
            }
        }

        // 再看本层：任意值是否像签名项
        val direct = obj.entrySet()
            .filter { it.value.isJsonObject && looksLikeSignItem(it.value.asJsonObject) }
            .map { it.key to it.value.asJsonObject }
        if (direct.isNotEmpty()) return direct

        // 最后递归遍历子节点
        for ((_, child) in obj.entrySet()) {
            if (child.isJsonObject || child.isJsonArray) {
                val nested = deepCollectSignItems(child)
                if (nested.isNotEmpty()) return nested
            }
        }
        return emptyList()
    }

    /**
     * Returns null for a missing key, a JSON null, or a value that asString cannot convert, since
     * runCatching swallows that exception. Any other value is passed through cleanUrl.
     */
    private fun str(obj: JsonObject, key: String): String? {
        val el = obj.get(key) ?: return null
        if (el.isJsonNull) return null
        return runCatching { el.asString }.getOrNull()?.let { cleanUrl(it) }
    }

    /**
     * 去掉 URL 首尾的反引号/双引号/单引号及空白，不改动中间内容。
     */
    private fun cleanUrl(raw: String): String {
        var s = raw.trim()
        val tokens = charArrayOf('`', '"', '\'')
        while (s.isNotEmpty() && s.first() in tokens) s = s.substring(1)
        while (s.isNotEmpty() && s.last() in tokens) s = s.substring(0, s.length - 1)
        return s.trim()
    }

    /**
     * 把本地图片压缩为 JPEG 文件，会阻塞当前线程。
     * @param maxEdge 最长边像素上限
     * @param quality JPEG 质量（0-100）
     * @return 压缩后的临时 JPG 文件；失败返回 null
     */
    private fun compressUriToJpeg(uri: Uri, maxEdge: Int = 1920, quality: Int = 70): File? {
        return try {
            // 第一次只读尺寸
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            val input = contentResolver.openInputStream(uri) ?: return null
            input.use {
                BitmapFactory.decodeStream(it, null, bounds)
            }
            // If the header can't be read, dimensions of zero or less are clamped to 1, which
            // leaves sample at 1.
            val w0 = bounds.outWidth.coerceAtLeast(1)
            val h0 = bounds.outHeight.coerceAtLeast(1)
            val maxSide = maxOf(w0, h0).toFloat()
            var sample = 1
            val ratio = maxSide / maxEdge
            // sample is the largest power of two not above maxSide / maxEdge. Example: a 4000 px
            // long side with maxEdge 1920 gives a ratio of about 2.08, so sample becomes 2 and 4
            // is rejected.
            while (sample * 2 <= ratio) sample *= 2

            // 第二次按 inSampleSize 解码
            val opts = BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            val decoded: Bitmap = try {
                // A second stream is opened because the bounds pass already consumed the first
                // one.
                contentResolver.openInputStream(uri)?.use {
                    BitmapFactory.decodeStream(it, null, opts)
                }
            } catch (e: Exception) {
                Log.e("CreateItem", "compress decodeStream failed", e)
                null
            } ?: return null

            // 按 maxEdge 再等比缩放
            val out = if (decoded.width > maxEdge || decoded.height > maxEdge) {
                // Continuing the example, a decoded long side of 2000 gives s = 0.96, which scales
                // it to exactly 1920. Each side is clamped to at least 1 px.
                val s = maxEdge.toFloat() / maxOf(decoded.width, decoded.height)
                val nw = (decoded.width * s).toInt().coerceAtLeast(1)
                val nh = (decoded.height * s).toInt().coerceAtLeast(1)
                val scaled = Bitmap.createScaledBitmap(decoded, nw, nh, true)
                // createScaledBitmap can return the same instance, so the source is recycled only
                // when a new bitmap was made.
                if (scaled !== decoded) runCatching { decoded.recycle() }
                scaled
            } else decoded

            if (!cacheDir.exists()) cacheDir.mkdirs()
            // The temp file goes in cacheDir. Deleting it is left to the caller.
            val tmp = File.createTempFile("forum_cmp_", ".jpg", cacheDir)
            FileOutputStream(tmp).use { fos ->
                out.compress(Bitmap.CompressFormat.JPEG, quality, fos)
                fos.flush()
            }
            runCatching { out.recycle() }
            tmp
        } catch (e: Exception) {
            Log.e("CreateItem", "compressUriToJpeg failed", e)
            null
        }
    }

    // ================= 上传流程（OSS 签名 → PUT） =================

    /**
     * 先向 zhshop-api `oss/sign` 申请签名，再把本地文件 PUT 到 uploadUrl。
     * 成功时 onComplete(publicUrl, null)，失败时 onComplete(null, reason)。
     */
    private fun uploadImageToOss(uri: Uri, onComplete: (String?, String?) -> Unit) {
        // Runs on a plain thread because both execute() calls block. Every outcome, success or
        // failure, reaches onComplete through runOnUiThread.
        Thread {
            try {
                val file = uriToTempFile(uri)
                if (file == null) {
                    runOnUiThread { onComplete(null, "无法读取本地图片") }
                    return@Thread
                }
                if (!file.exists() || file.length() == 0L) {
                    runCatching { file.delete() }
                    runOnUiThread { onComplete(null, "本地图片为空") }
                    return@Thread
                }

                // The object key looks like forum-images/img_<millis>.jpg. The extension comes
                // from the temp file, with jpg used if it is blank.
                val key = "forum-images/img_${System.currentTimeMillis()}.${file.extension.ifBlank { "jpg" }}"
                val contentType = guessContentType(file.name)
                val items = JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("key", key)
                        addProperty("contentType", contentType)
                    })
                }
                val body = JsonObject().apply {
                    add("items", items)
                }.toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaType())

                val req = Request.Builder()
                    .url("${NetworkClient.BASE_URL}/oss/sign")
                    .post(body)
                    .build()

                NetworkClient.getClient(this).newCall(req).execute().use { resp ->
                    val respText = resp.body?.string().orEmpty()
                    Log.d("CreateItem", "OSS sign HTTP ${resp.code} body=${respText.take(600)}")
                    if (!resp.isSuccessful) {
                        val msg = respText.take(200).ifBlank { "HTTP ${resp.code}" }
                        runOnUiThread { onComplete(null, "签名请求失败: $msg") }
                        return@Thread
                    }
                    val jo = runCatching { JsonParser.parseString(respText).asJsonObject }.getOrNull()
                    if (jo == null) {
                        runOnUiThread { onComplete(null, "签名响应非 JSON: ${respText.take(200)}") }
                        return@Thread
                    }
                    // A missing or null code is treated as success. Only a present, non-zero code
                    // fails. The reason joins error and message with " / ", or falls back to
                    // "code=N" when both are absent.
                    val code = jo.get("code")?.takeIf { !it.isJsonNull }?.asInt
                    if (code != null && code != 0) {
                        val error = jo.get("error")?.takeIf { !it.isJsonNull }?.asString
                        val message = jo.get("message")?.takeIf { !it.isJsonNull }?.asString
                        val err = listOfNotNull(error, message).joinToString(" / ").ifBlank { "code=$code" }
                        runOnUiThread { onComplete(null, "签名失败: $err") }
                        return@Thread
                    }
                    // Only one item is requested, so only the first collected sign item is used.
                    val item = deepCollectSignItems(jo).firstOrNull()
                    if (item == null) {
                        runOnUiThread { onComplete(null, "签名响应中找不到凭证项: ${respText.take(300)}") }
                        return@Thread
                    }
                    val signObj = item.second
                    // camelCase keys are tried before snake_case ones. Both URLs must be non-blank
                    // before the PUT is attempted.
                    val uploadUrl = str(signObj, "uploadUrl") ?: str(signObj, "upload_url")
                    val publicUrl = str(signObj, "publicUrl") ?: str(signObj, "public_url")
                    if (uploadUrl.isNullOrBlank() || publicUrl.isNullOrBlank()) {
                        runOnUiThread { onComplete(null, "凭证项缺少 uploadUrl/publicUrl") }
                        return@Thread
                    }

                    val putReq = Request.Builder()
                        .url(uploadUrl)
                        .put(file.asRequestBody(null))
                        .build()
                    // The PUT uses a fresh client, not NetworkClient's, with a 10-minute write
                    // timeout for large files. asRequestBody(null) sends the file with no
                    // Content-Type.
                    OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.MINUTES)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build()
                        .newCall(putReq).execute().use { putResp ->
                            val ok = putResp.code in 200..299
                            val putText = putResp.body?.string().orEmpty()
                            if (!ok) {
                                val msg = putText.take(300).ifBlank { "HTTP ${putResp.code}" }
                                runOnUiThread { onComplete(null, "OSS PUT 失败: $msg") }
                                return@Thread
                            }
                            runOnUiThread { onComplete(publicUrl, null) }
                        }
                }
                runCatching { file.delete() }
            } catch (e: Exception) {
                Log.e("CreateItem", "图片上传异常", e)
                // The exception message, or the class name if there is none, is cut to 200
                // characters for the user-facing reason.
                val msg = (e.message ?: e.javaClass.simpleName).take(200)
                runOnUiThread { onComplete(null, "异常: $msg") }
            }
        }.start()
    }

    /**
     * 把图片压缩后以 base64 直接 POST 给 zhshop-api `common-data`。
     * 成功时 onComplete("common-data://<id>", null)，失败时 onComplete(null, reason)。
     */
    private fun uploadImageViaCommonApi(uri: Uri, onComplete: (String?, String?) -> Unit) {
        Thread {
            try {
                // Images are always re-encoded as JPEG with a long side of at most 1920 px and
                // quality 70, whatever their original format.
                val compressed = compressUriToJpeg(uri, maxEdge = 1920, quality = 70)
                if (compressed == null || !compressed.exists() || compressed.length() == 0L) {
                    runOnUiThread { onComplete(null, "图片压缩失败") }
                    return@Thread
                }
                val bytes = compressed.readBytes()
                // The bytes are already in memory, so the temp file is deleted before the network
                // call.
                runCatching { compressed.delete() }

                // NO_WRAP keeps the base64 text on one line with no newlines, as it is embedded in
                // a JSON string field.
                val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                Log.d("CreateItem", "CommonApi upload: size=${bytes.size} b64=${base64.length}")

                val filename = "forum_${System.currentTimeMillis()}.jpg"
                val dataContent = JsonObject().apply {
                    addProperty("mime", "image/jpeg")
                    addProperty("filename", filename)
                    addProperty("b64", base64)
                }
                // The request body is {"data_type":"json","data_content":{mime, filename,
                // b64},"reason":...}.
                val body = JsonObject().apply {
                    addProperty("data_type", "json")
                    add("data_content", dataContent)
                    addProperty("reason", "论坛图片上传")
                }.toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaType())

                val req = Request.Builder()
                    .url("${NetworkClient.BASE_URL}/common-data")
                    .post(body)
                    .build()

                NetworkClient.getClient(this).newCall(req).execute().use { resp ->
                    val respText = resp.body?.string().orEmpty()
                    Log.d("CreateItem", "CommonData HTTP ${resp.code} body=${respText.take(500)}")
                    if (!resp.isSuccessful) {
                        val msg = respText.take(300).ifBlank { "HTTP ${resp.code}" }
                        runOnUiThread { onComplete(null, "通用接口写失败: $msg") }
                        return@Thread
                    }
                    val jo = runCatching { JsonParser.parseString(respText).asJsonObject }.getOrNull()
                    if (jo == null) {
                        runOnUiThread { onComplete(null, "通用接口返回非 JSON") }
                        return@Thread
                    }
                    val code = jo.get("code")?.takeIf { !it.isJsonNull }?.asInt
                    // As in the OSS path, a missing code counts as success and only a non-zero
                    // code is a failure.
                    if (code != null && code != 0) {
                        val error = jo.get("error")?.takeIf { !it.isJsonNull }?.asString
                        val message = jo.get("message")?.takeIf { !it.isJsonNull }?.asString
                        val err = listOfNotNull(error, message).joinToString(" / ").ifBlank { "code=$code" }
                        runOnUiThread { onComplete(null, "通用接口业务失败: $err") }
                        return@Thread
                    }
                    // The id is read from the "data" object if there is one, otherwise from the
                    // top level. The keys dataId, data_id and id are tried in that order. A "data"
                    // value that is not an object throws, and the catch below reports it.
                    val data = jo.getAsJsonObject("data") ?: jo
                    val dataId = listOf("dataId", "data_id", "id").firstNotNullOfOrNull { k ->
                        data.get(k)?.takeIf { !it.isJsonNull }?.asString
                    }
                    if (dataId.isNullOrBlank()) {
                        runOnUiThread { onComplete(null, "通用接口未返回 data_id: ${respText.take(400)}") }
                        return@Thread
                    }
                    // The result is a reference in the common-data scheme, not an http(s) link; submit
                    // adds it to image_urls after the URL check, which covers typed links only.
                    val refUrl = "common-data://$dataId"
                    Log.d("CreateItem", "CommonApi 上传成功: $refUrl (原字节 ${bytes.size}, base64 ${base64.length})")
                    runOnUiThread { onComplete(refUrl, null) }
                }
            } catch (e: Exception) {
                Log.e("CreateItem", "uploadImageViaCommonApi 异常", e)
                val msg = (e.message ?: e.javaClass.simpleName).take(200)
                runOnUiThread { onComplete(null, "异常: $msg") }
            }
        }.start()
    }

    // ---------- 通用工具：从 Uri 复制到临时文件 ----------

    private fun uriToTempFile(uri: Uri): File? {
        return try {
            val input = contentResolver.openInputStream(uri)
                ?: throw IllegalStateException("openInputStream returned null for $uri")
            // mimeToExt never returns null, so the path-segment fallback runs only when getType
            // returns null or throws. That fallback accepts extensions of 1–4 characters; for
            // example "photo.JPEG" gives "jpeg".
            input.use { input ->
                val ext = runCatching { contentResolver.getType(uri) }.getOrNull()?.let { mimeToExt(it) }
                    ?: uri.lastPathSegment.orEmpty().substringAfterLast('.', "").lowercase()
                        .takeIf { it.isNotEmpty() && it.length <= 4 }
                    ?: "jpg"
                if (!cacheDir.exists()) cacheDir.mkdirs()
                val tmp = File.createTempFile("forum_img_", ".$ext", cacheDir)
                FileOutputStream(tmp).use { out ->
                    val buf = ByteArray(8 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n == -1) break
                        out.write(buf, 0, n)
                    }
                    out.flush()
                }
                tmp
            }
        } catch (e: SecurityException) {
            Log.e("CreateItem", "uriToTempFile 权限不足: $uri", e)
            null
        } catch (e: Exception) {
            Log.e("CreateItem", "uriToTempFile failed", e)
            null
        }
    }

    /**
     * Unknown MIME types map to "jpg" rather than failing.
     */
    private fun mimeToExt(mime: String): String = when (mime.lowercase(Locale.getDefault())) {
        "image/png" -> "png"
        "image/jpeg", "image/jpg" -> "jpg"
        "image/gif" -> "gif"
        "image/webp" -> "webp"
        "image/bmp" -> "bmp"
        else -> "jpg"
    }

    private fun guessContentType(fileName: String): String {
        // For example, "forum_img_1.png" gives image/png. No extension, or an unknown one, gives
        // image/jpeg.
        val ext = fileName.substringAfterLast('.', "").lowercase(Locale.getDefault())
        return when (ext) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "bmp" -> "image/bmp"
            else -> "image/jpeg"
        }
    }

    /**
     * Reads the current text from the views. Only rows that are LinearLayouts count, and only the
     * first EditText in each row is read. Blank fields are skipped, and duplicates collapse before
     * the cap of 8, so the same link typed twice counts once.
     */
    private fun collectUploadedImageUrls(): List<String> {
        val list = mutableListOf<String>()
        for (i in 0 until imageUrlsContainer.childCount) {
            val row = imageUrlsContainer.getChildAt(i)
            if (row is LinearLayout) {
                for (j in 0 until row.childCount) {
                    val child = row.getChildAt(j)
                    if (child is EditText) {
                        val u = child.text?.toString()?.trim().orEmpty()
                        if (u.isNotEmpty()) list.add(u)
                        break
                    }
                }
            }
        }
        return list.distinct().take(8)
    }

    private fun updateBoardButton() {
        // A null boardName, including one cleared by the picker's result, puts back the "选择版块"
        // label.
        btnSelectBoard.text = if (boardName != null) "版块：$boardName" else "选择版块"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both extras overwrite the current values, even when the returned intent lacks them.
        if (requestCode == REQUEST_SELECT_BOARD && resultCode == RESULT_OK && data != null) {
            boardId = data.getStringExtra("EXTRA_BOARD_ID")
            boardName = data.getStringExtra("EXTRA_BOARD_NAME")
            updateBoardButton()
        } else if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK) {
            // A cancelled pick or a result with no Uri is ignored.
            val uri = data?.data
            if (uri != null) addImageAndUpload(uri)
        }
    }

    private fun submit() {
        val rawContent = editContent.text.toString().trim()
        // In reply mode the title is forced empty, since the title field is hidden.
        val rawTitle = if (!isReply) editTitle.text.toString().trim() else ""

        val content = rawContent.replace(Regex("(?i)text\\s+"), "").replace("text", "").trim()
        val title = rawTitle.replace(Regex("(?i)text\\s+"), "").replace("text", "").trim()

        // Checks run in this order: content, board (posts only), URL schemes, then title (posts
        // only). The first failure shows a toast and nothing is sent.
        if (content.isEmpty()) {
            Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        if (!isReply && boardId == null) {
            Toast.makeText(this, "请先选择版块", Toast.LENGTH_SHORT).show()
            return
        }

        // The scheme check looks only at typed rows. Values from pendingImages are added later and
        // never go through it.
        val invalidUrls = collectUploadedImageUrls().filter {
            !(it.startsWith("http://", true) || it.startsWith("https://", true))
        }
        if (invalidUrls.isNotEmpty()) {
            Toast.makeText(this, "有 ${invalidUrls.size} 条图片链接不是有效的 http(s) URL，请检查",
                Toast.LENGTH_LONG).show()
            return
        }

        val data = mutableMapOf<String, Any>("content" to content)
        val url: String

        // A reply always carries a name, "匿名用户" when the field is blank, written under five key
        // spellings. A post sends the name only if one was typed.
        if (isReply) {
            url = "${NetworkClient.BASE_URL}/forum/posts/$postId/replies"
            val name = editNickname.text.toString().trim().ifBlank { "匿名用户" }
            data["nickname"] = name
            data["name"] = name
            data["author_name"] = name
            data["authorName"] = name
            data["username"] = name
        } else {
            if (title.isEmpty()) {
                Toast.makeText(this, "标题不能为空", Toast.LENGTH_SHORT).show()
                return
            }
            data["title"] = title
            // boardId was checked for null earlier in submit, so the assertion holds here.
            data["board_id"] = boardId!!
            val nick = editNickname.text.toString().trim()
            if (nick.isNotBlank()) {
                data["nickname"] = nick
                data["name"] = nick
                data["author_name"] = nick
                data["authorName"] = nick
                data["username"] = nick
            }
            // 发帖时附带图片链接
            val imageUrls = collectUploadedImageUrls() + pendingImages.mapNotNull { it.publicUrl }
            if (imageUrls.isNotEmpty()) {
                data["image_urls"] = imageUrls
            }
            url = "${NetworkClient.BASE_URL}/forum/posts"
        }

        // Disabled to block duplicate submissions. Both callbacks turn it back on, on the UI
        // thread.
        btnSubmit.isEnabled = false
        val json = Gson().toJson(data)
        Log.d("CreateItem", "Request URL: $url")
        Log.d("CreateItem", "Sending JSON: $json")

        val body = json.toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url(url).post(body).build()

        NetworkClient.getClient(this).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    btnSubmit.isEnabled = true
                    Toast.makeText(this@CreateItemActivity, "提交失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on OkHttp's callback thread, keeping that I/O off the main
                // thread. Only the UI work is posted.
                val respStr = response.body?.string()
                runOnUiThread {
                    btnSubmit.isEnabled = true
                    if (response.isSuccessful) {
                        Toast.makeText(this@CreateItemActivity, "提交成功", Toast.LENGTH_SHORT).show()
                        setResult(RESULT_OK)
                        finish()
                    } else {
                        // If the body is not valid JSON, or is absent so that fromJson gives null
                        // and reading error throws, the message falls back to "提交失败: <code>".
                        // Parsed JSON without an error field gives "错误代码: <code>".
                        val errorMsg = try {
                            val res = Gson().fromJson(respStr, ApiResponse::class.java)
                            res.error ?: "错误代码: ${response.code}"
                        } catch (e: Exception) {
                            "提交失败: ${response.code}"
                        }
                        Toast.makeText(this@CreateItemActivity, errorMsg, Toast.LENGTH_LONG).show()
                        Log.e("CreateItem", "Error response: $respStr")
                    }
                }
            }
        })
    }
}
