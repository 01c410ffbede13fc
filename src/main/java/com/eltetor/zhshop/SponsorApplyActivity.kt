package com.eltetor.zhshop

import android.app.Activity
import android.provider.MediaStore
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.eltetor.zhshop.api.AuthManager
import com.eltetor.zhshop.api.NetworkClient
import com.eltetor.zhshop.widget.BackgroundStyleManager
import com.eltetor.zhshop.widget.MorphingButton
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlin.io.use

/**
 * 提交赞助申请：金额 + 留言 + 支付截图。
 * 截图先上传到 common-data，再以 data_id 提交申请。
 */
class SponsorApplyActivity : BaseActivity() {

    private lateinit var authManager: AuthManager
    private lateinit var etAmount: EditText
    private lateinit var etMessage: EditText
    private lateinit var ivScreenshot: ImageView
    private lateinit var tvPickHint: TextView
    private lateinit var btnSubmit: MorphingButton

    private var pickedImageUri: Uri? = null

    private val pickSourceChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            // The chooser may return a plain file path instead of a content Uri, so this extra is
            // read as a fallback.
            val filePath = result.data!!.getStringExtra("EXTRA_SELECTED_FILE_PATH")
            // The Uri in the result data wins; otherwise the path is wrapped as a file Uri. If
            // both are missing, uri is null and handleImageResult ignores it.
            val uri = result.data!!.data ?: filePath?.let { Uri.fromFile(File(it)) }
            handleImageResult(uri)
        }
    }

    /**
     * Does nothing for a null Uri. Otherwise the Uri is stored before the preview is tried, so a
     * preview failure still leaves the image selected for submitSponsor; the hint text then
     * reports the choice instead.
     */
    private fun handleImageResult(uri: Uri?) {
        if (uri != null) {
            pickedImageUri = uri
            try {
                ivScreenshot.setImageURI(uri); ivScreenshot.visibility = View.VISIBLE; tvPickHint.visibility = android.view.View.GONE
            } catch (t: Throwable) { Log.e("SponsorApply","显示图片失败",t); Toast.makeText(this,"已选定截图",Toast.LENGTH_SHORT).show(); tvPickHint.text="已选定截图" }
        }
    }

    private fun safePickImage() {
        // 使用内置文件选择器
        val intent = FileSourceChooserActivity.createIntent(this,"选择赞助凭证截图", arrayOf("image/*"), false, false)
        pickSourceChooserLauncher.launch(intent)
    }

    private fun showLocalScreenshotsDialog() {
        Toast.makeText(this,"正在检索手表本地图片…",Toast.LENGTH_SHORT).show()
        // The MediaStore query and the directory listing block, so they run on a plain thread and
        // post the result back with runOnUiThread.
        Thread {
            val list = mutableListOf<Pair<android.net.Uri, String>>()
            try {
                val proj = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME)
                // Sorts by DATE_ADDED descending, so the newest images fill the list first.
                val c = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null, "${MediaStore.Images.Media.DATE_ADDED} DESC")
                c?.use { cur ->
                    val idCol = cur.getColumnIndex(MediaStore.Images.Media._ID)
                    val nameCol = cur.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)
                    // The list is capped at 30 entries across both sources, and MediaStore rows
                    // take priority.
                    while (cur.moveToNext() && list.size < 30) {
                        val id = if (idCol >= 0) cur.getLong(idCol) else -1L
                        if (id > 0) {
                            val uri = android.content.ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
                            // If the DISPLAY_NAME column is absent, a name is built from the row
                            // id, e.g. id 17 gives "image_17.png".
                            val name = if (nameCol >= 0) cur.getString(nameCol) else "image_${id}.png"
                            list.add(uri to name)
                        }
                    }
                }
            } catch (t: Throwable) { }
            // Any MediaStore error above is dropped, so this directory scan still runs on its own.
            try {
                val dirs = listOfNotNull(
                    File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots"),
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                )
                for (dir in dirs) {
                    if (!dir.exists() || !dir.isDirectory) continue
                    // Each directory adds at most its 10 most recently modified non-empty
                    // png/jpg/jpeg files, and only while the list stays under 30. listFiles is not
                    // recursive, so Pictures does not repeat the Screenshots subfolder's files.
                    dir.listFiles { f -> f.isFile && f.length()>0 && (f.name.lowercase().endsWith(".png") || f.name.lowercase().endsWith(".jpg") || f.name.lowercase().endsWith(".jpeg")) }?.sortedByDescending { it.lastModified() }?.take(10)?.forEach { f -> if (list.size < 30) list.add(Uri.fromFile(f) to f.name) }
                }
            } catch (t: Throwable) { }
            runOnUiThread {
                // The scan can outlive the activity, so the dialog is skipped once the activity is
                // finishing or destroyed.
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (list.isEmpty()) { Toast.makeText(this,"未检测到本地截图，请在手机端或稍后上传",Toast.LENGTH_LONG).show(); return@runOnUiThread }
                val names = list.map { it.second as CharSequence }.toTypedArray()
                // Names are built from list in the same order, so the tapped index i maps straight
                // back to its Uri.
                AlertDialog.Builder(this).setTitle("选择支付凭证截图").setItems(names) { _, i -> handleImageResult(list[i].first) }.setNegativeButton("取消",null).show()
            }
        }.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sponsor_apply)
        BackgroundStyleManager.apply(this, BackgroundStyleManager.BgMode.FORUM)
        title = "我要赞助"

        authManager = AuthManager(this)
        etAmount = findViewById(R.id.etSponsorAmount)
        etMessage = findViewById(R.id.etSponsorMessage)
        ivScreenshot = findViewById(R.id.ivPaymentScreenshot)
        tvPickHint = findViewById(R.id.tvPickHint)
        btnSubmit = findViewById(R.id.btnSubmitSponsor)

        findViewById<android.view.View>(R.id.btnPickImage).setOnClickListener { safePickImage() }

        btnSubmit.setOnMorphClickListener {
            submitSponsor()
        }
    }

    private fun submitSponsor() {
        val amountStr = etAmount.text.toString().trim()
        // Checks run in this order and stop at the first failure: "0.5" passes, while "0", "-3" or
        // "abc" are rejected by the next check.
        if (amountStr.isEmpty()) { Toast.makeText(this, "请输入金额", Toast.LENGTH_SHORT).show(); return }
        val amount = amountStr.toDoubleOrNull()
        if (amount == null || amount <= 0) { Toast.makeText(this, "金额必须大于 0", Toast.LENGTH_SHORT).show(); return }
        val msg = etMessage.text.toString().trim()
        // The 500-character limit counts the trimmed message.
        if (msg.length > 500) { Toast.makeText(this, "留言最多 500 字", Toast.LENGTH_SHORT).show(); return }
        if (pickedImageUri == null) { Toast.makeText(this, "请选择支付成功截图", Toast.LENGTH_SHORT).show(); return }
        val token = authManager.getAccessToken()
        if (token == null) { Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show(); return }

        // From here every failure path must call btnSubmit.reset(), or the button stays in its
        // loading state.
        btnSubmit.showLoading()

        // The callback already arrives on the UI thread, so this runOnUiThread runs its block at
        // once.
        uploadPaymentScreenshot(pickedImageUri!!) { dataId, err ->
            runOnUiThread {
                if (err != null || dataId == null) {
                    btnSubmit.reset()
                    Toast.makeText(this, "图片上传失败: $err", Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }
                // amount and msg are the values captured at validation time, not a fresh read of
                // the fields.
                submitSponsorApi(amount, msg, dataId)
            }
        }
    }

    /** 上传截图到 common-data 抓一个 data_id，成功返回 "common-data://<id>" */
    private fun uploadPaymentScreenshot(uri: Uri, onComplete: (String?, String?) -> Unit) {
        // Decoding, compressing and the synchronous HTTP call all block, so they run on a plain
        // thread.
        Thread {
            try {
                val input = contentResolver.openInputStream(uri)
                var bmp = BitmapFactory.decodeStream(input)
                input?.close()
                if (bmp == null) { runOnUiThread { onComplete(null, "无法解析图片") }; return@Thread }
                // 压缩至最大 1280px
                val scale = maxOf(bmp.width, bmp.height) / 1280f
                if (scale > 1f) {
                    bmp = Bitmap.createScaledBitmap(bmp,
                        (bmp.width/scale).toInt().coerceAtLeast(1),
                        (bmp.height/scale).toInt().coerceAtLeast(1), true)
                }
                val baos = ByteArrayOutputStream()
                // Quality 75 JPEG; NO_WRAP keeps the base64 text on one line for the JSON string.
                bmp.compress(Bitmap.CompressFormat.JPEG, 75, baos)
                val b64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
                val fileName = "sponsor_${System.currentTimeMillis()}.jpg"
                val json = JsonObject().apply {
                    addProperty("data_type", "json")
                    add("data_content", JsonObject().apply {
                        addProperty("mime", "image/jpeg")
                        addProperty("filename", fileName)
                        addProperty("b64", b64)
                    })
                    addProperty("reason", "赞助支付截图")
                }
                val url = "${NetworkClient.BASE_URL}/common-data"
                val req = Request.Builder().url(url)
                    .post(json.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                // execute() is synchronous on this thread, and use closes the response on every
                // path.
                NetworkClient.getClient(this@SponsorApplyActivity).newCall(req).execute().use { resp ->
                    val body = resp.body?.string() ?: ""
                    if (!resp.isSuccessful) { runOnUiThread { onComplete(null, "HTTP ${resp.code}") }; return@Thread }
                    val parsed = JsonParser.parseString(body).asJsonObject
                    // Accepts the id either inside a "data" object or at the top level of the
                    // reply.
                    val data = parsed.getAsJsonObject("data") ?: parsed
                    val dataId = listOf("dataId","data_id","id").firstNotNullOfOrNull { k -> data.get(k)?.takeIf { !it.isJsonNull }?.asString }
                    if (!dataId.isNullOrBlank()) runOnUiThread { onComplete("common-data://$dataId", null) }
                    else runOnUiThread { onComplete(null, "未返回 data_id") }
                }
            } catch (e: Exception) {
                // Stream, decode, network and JSON parse exceptions all end here and are reported
                // through onComplete with the exception message.
                Log.e("Sponsor", "upload failed", e)
                runOnUiThread { onComplete(null, e.message ?: "异常") }
            }
        }.start()
    }

    private fun submitSponsorApi(amount: Double, message: String, imageUrl: String) {
        val url = "${NetworkClient.BASE_URL}/sponsor/apply"
        val body = JsonObject().apply {
            addProperty("amount", amount)
            // A blank message is left out of the body rather than sent as an empty string.
            if (message.isNotBlank()) addProperty("message", message)
            addProperty("payment_image_url", imageUrl)
        }
        val request = Request.Builder().url(url)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // OkHttp calls these callbacks on its own thread, so every UI change is posted with
        // runOnUiThread.
        NetworkClient.getClient(this).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { btnSubmit.reset(); Toast.makeText(this@SponsorApplyActivity, "提交失败: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // Status and body are read inside use, before the response is closed.
                    val ok = response.isSuccessful; val code = response.code
                    val txt = response.body?.string()
                    android.util.Log.d("Sponsor", "apply response: $txt")
                    runOnUiThread {
                        if (ok) {
                            Toast.makeText(this@SponsorApplyActivity, "赞助申请已提交，等待审核", Toast.LENGTH_SHORT).show()
                            // The activity finishes only after the success animation completes.
                            btnSubmit.showSuccess { finish() }
                        }
                        else { btnSubmit.reset(); Toast.makeText(this@SponsorApplyActivity, "提交失败: $code", Toast.LENGTH_SHORT).show() }
                    }
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // The background is applied again on every resume, as well as in onCreate.
        BackgroundStyleManager.apply(this, BackgroundStyleManager.BgMode.FORUM)
    }
}
