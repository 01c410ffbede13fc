/*
 * Lets the user browse device storage and pick one or more files, then returns them to the caller
 * as URIs plus absolute paths. onCreate reads the intent extras and picks a start folder. It then
 * builds the views and adapter and loads the folder once the storage permission check is done.
 * Folder listing and a device-wide APK scan both run on a background pool and hand a finished list
 * to the UI thread. There the list is stored in currentItems and passed through the search filter
 * to the adapter. The isScanningSpecial flag and currentDirectory decide which late result is
 * still wanted, and the two finish methods build the result intent.
 */
package com.eltetor.zhshop

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.eltetor.zhshop.ui.FileItem
import com.eltetor.zhshop.ui.InternalFileAdapter
import java.io.File
import java.util.concurrent.Executors

class InternalFilePickerActivity : BaseActivity() {

    /**
     * Keys callers put in the launch intent, and keys for the paths returned in the result; a
     * single MIME type can also be passed under a literal key that onCreate reads.
     */
    companion object {
        const val EXTRA_MIME_TYPES = "EXTRA_MIME_TYPES"
        const val EXTRA_ALLOW_MULTIPLE = "EXTRA_ALLOW_MULTIPLE"
        const val EXTRA_INITIAL_DIR = "EXTRA_INITIAL_DIR"
        const val EXTRA_TITLE = "EXTRA_TITLE"
        const val EXTRA_SELECTED_FILE_PATH = "EXTRA_SELECTED_FILE_PATH"
        const val EXTRA_SELECTED_FILE_PATHS = "EXTRA_SELECTED_FILE_PATHS"
        /**
         * The permission result handler never compares against this code, so it reloads on any
         * permission result.
         */
        private const val PERMISSION_REQUEST_CODE = 2001
    }

    private lateinit var tvTitle: TextView
    private lateinit var tvCurrentPath: TextView
    private lateinit var btnBack: ImageButton
    private lateinit var btnRefresh: ImageButton
    private lateinit var btnToggleSearch: ImageButton
    private lateinit var layoutSearchBar: LinearLayout
    private lateinit var etSearch: EditText
    private lateinit var btnClearSearch: ImageButton
    private lateinit var btnGoParentDir: View
    private lateinit var rvFileList: RecyclerView
    private lateinit var layoutLoading: View
    private lateinit var layoutEmpty: View
    private lateinit var tvEmptyHint: TextView

    private lateinit var chipDownload: TextView
    private lateinit var chipApks: TextView
    private lateinit var chipPictures: TextView
    private lateinit var chipRoot: TextView
    private lateinit var chipAppData: TextView

    private lateinit var layoutMultiSelectBar: View
    private lateinit var tvSelectedCount: TextView
    private lateinit var btnSelectAll: Button
    private lateinit var btnConfirmSelection: Button

    private lateinit var adapter: InternalFileAdapter
    /**
     * Two threads, so a folder listing and an APK scan can run at the same time; stale results are
     * sorted out on the UI thread by the checks in loadDirectory and scanAllApksOnDevice.
     */
    private val bgExecutor = Executors.newFixedThreadPool(2)

    /**
     * Starting folder when the intent gives no usable one; onCreate may replace it, and
     * loadDirectory updates it on each navigation.
     */
    private var currentDirectory: File = Environment.getExternalStorageDirectory()
    private var mimeTypes: Array<String> = emptyArray()
    private var isMultiSelect = false
    private var customTitle = "内置文件管理器"
    
    /**
     * Unfiltered items of the last accepted load or scan; applyFilter derives the shown list from
     * it whenever the keyword or the contents change.
     */
    private var currentItems: MutableList<FileItem> = mutableListOf()
    private var filterKeyword: String = ""
    /**
     * True from the start of an APK scan until the next loadDirectory; it decides whether a late
     * folder listing or a late scan result may still be shown.
     */
    private var isScanningSpecial: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_internal_file_picker)

        val mimesArray = intent.getStringArrayExtra(EXTRA_MIME_TYPES)
        val singleMime = intent.getStringExtra("EXTRA_MIME_TYPE")
        mimeTypes = when {
            !mimesArray.isNullOrEmpty() -> mimesArray
            !singleMime.isNullOrBlank() -> arrayOf(singleMime)
            else -> arrayOf("*/*")
        }
        
        isMultiSelect = intent.getBooleanExtra(EXTRA_ALLOW_MULTIPLE, false)
        customTitle = intent.getStringExtra(EXTRA_TITLE) ?: "内置文件管理器"

        val initialDirPath = intent.getStringExtra(EXTRA_INITIAL_DIR)
        // A given path that is missing or not a directory is ignored without trying Downloads, so
        // the storage root from the field default stays.
        if (!initialDirPath.isNullOrBlank()) {
            val f = File(initialDirPath)
            if (f.exists() && f.isDirectory) {
                currentDirectory = f
            }
        } else {
            val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            if (downloadDir != null && downloadDir.exists() && downloadDir.canRead()) {
                currentDirectory = downloadDir
            }
        }

        // Order matters: setupAdapter creates the adapter that initViews' listeners use, and only
        // then may a load submit items to it.
        initViews()
        setupAdapter()
        checkPermissionsAndLoad()
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdownNow interrupts running listings and drops queued ones, so no new background work
        // starts after the screen is gone.
        bgExecutor.shutdownNow()
    }

    private fun initViews() {
        tvTitle = findViewById(R.id.tvPickerTitle)
        tvCurrentPath = findViewById(R.id.tvCurrentPath)
        btnBack = findViewById(R.id.btnBack)
        btnRefresh = findViewById(R.id.btnRefresh)
        btnToggleSearch = findViewById(R.id.btnToggleSearch)
        layoutSearchBar = findViewById(R.id.layoutSearchBar)
        etSearch = findViewById(R.id.etSearchKeyword)
        btnClearSearch = findViewById(R.id.btnClearSearch)
        btnGoParentDir = findViewById(R.id.btnGoParentDir)
        rvFileList = findViewById(R.id.rvFileList)
        layoutLoading = findViewById(R.id.layoutLoading)
        layoutEmpty = findViewById(R.id.layoutEmpty)
        tvEmptyHint = findViewById(R.id.tvEmptyHint)

        chipDownload = findViewById(R.id.chipDownload)
        chipApks = findViewById(R.id.chipApks)
        chipPictures = findViewById(R.id.chipPictures)
        chipRoot = findViewById(R.id.chipRoot)
        chipAppData = findViewById(R.id.chipAppData)

        layoutMultiSelectBar = findViewById(R.id.layoutMultiSelectBar)
        tvSelectedCount = findViewById(R.id.tvSelectedCount)
        btnSelectAll = findViewById(R.id.btnSelectAll)
        btnConfirmSelection = findViewById(R.id.btnConfirmSelection)

        tvTitle.text = customTitle

        btnBack.setOnClickListener { finish() }
        btnRefresh.setOnClickListener { loadDirectory(currentDirectory) }
        
        // Hiding the bar clears the text, which fires the watcher below and restores the
        // unfiltered list.
        btnToggleSearch.setOnClickListener {
            if (layoutSearchBar.visibility == View.VISIBLE) {
                layoutSearchBar.visibility = View.GONE
                etSearch.setText("")
            } else {
                layoutSearchBar.visibility = View.VISIBLE
                etSearch.requestFocus()
            }
        }
        
        btnClearSearch.setOnClickListener { etSearch.setText("") }
        
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Trimmed, so "  apk " searches for "apk"; filtering runs on every keystroke
                // against the items already loaded, without touching the disk.
                filterKeyword = s?.toString()?.trim() ?: ""
                applyFilter()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // An absent or unreadable parent shows a toast instead of navigating.
        btnGoParentDir.setOnClickListener {
            val parent = currentDirectory.parentFile
            if (parent != null && parent.exists() && parent.canRead()) {
                loadDirectory(parent)
            } else {
                Toast.makeText(this, "已是根目录", Toast.LENGTH_SHORT).show()
            }
        }

        chipDownload.setOnClickListener {
            // Falls back to the storage root if the Downloads lookup returns null.
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) ?: Environment.getExternalStorageDirectory()
            loadDirectory(dir)
        }

        chipApks.setOnClickListener { scanAllApksOnDevice() }

        chipPictures.setOnClickListener {
            val picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            val dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            // Tries Pictures, then DCIM, then the storage root, and takes the first that exists.
            if (picDir != null && picDir.exists()) loadDirectory(picDir)
            else if (dcimDir != null && dcimDir.exists()) loadDirectory(dcimDir)
            else loadDirectory(Environment.getExternalStorageDirectory())
        }

        chipRoot.setOnClickListener { loadDirectory(Environment.getExternalStorageDirectory()) }
        // App-specific external folder, or the internal files folder when getExternalFilesDir
        // returns null.
        chipAppData.setOnClickListener { loadDirectory(getExternalFilesDir(null) ?: filesDir) }

        if (isMultiSelect) {
            layoutMultiSelectBar.visibility = View.VISIBLE
            // Toggles the selection. If fewer selectable files are selected than exist, it selects
            // all; otherwise it clears. Example: 1 of 3 selected calls selectAll(true), and 3 of 3
            // calls selectAll(false). Directories and non-matching files are not counted.
            btnSelectAll.setOnClickListener {
                val selectedPaths = adapter.getSelectedItems()
                val flatFiles = adapter.getItems().filter { !it.isDirectory && it.isSelectable }
                adapter.selectAll(selectedPaths.size < flatFiles.size)
            }
            btnConfirmSelection.setOnClickListener {
                val selected = adapter.getSelectedItems()
                // Rejects an empty selection with a toast instead of returning an empty result.
                if (selected.isEmpty()) {
                    Toast.makeText(this, "请至少选择一个文件", Toast.LENGTH_SHORT).show()
                } else {
                    finishWithMultipleFiles(selected.map { it.file })
                }
            }
        } else {
            layoutMultiSelectBar.visibility = View.GONE
        }
    }

    private fun setupAdapter() {
        adapter = InternalFileAdapter(
            context = this,
            isMultiSelect = isMultiSelect,
            onItemClick = { item ->
                if (item.isDirectory) {
                    // A directory click navigates. Any file click the adapter reports ends the
                    // picker with that single file, whatever the selection mode.
                    loadDirectory(item.file)
                } else {
                    finishWithSingleFile(item.file)
                }
            },
            onSelectionChanged = { count ->
                if (isMultiSelect) {
                    // Count updates are only shown in multi-select mode, where the bar is visible;
                    // confirm is disabled at zero.
                    tvSelectedCount.text = "已选择 $count 项"
                    btnConfirmSelection.text = "确定 ($count)"
                    btnConfirmSelection.isEnabled = count > 0
                }
            }
        )
        rvFileList.layoutManager = LinearLayoutManager(this)
        rvFileList.adapter = adapter
    }

    private fun checkPermissionsAndLoad() {
        val permissions = mutableListOf<String>()
        // The read permission is requested only up to API 32. On newer releases nothing is
        // requested here, and listing proceeds with whatever access the app already has.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }
        if (permissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toTypedArray(), PERMISSION_REQUEST_CODE)
        } else {
            loadDirectory(currentDirectory)
        }
    }

    /**
     * Reloads whether permissions were granted or denied. If listFiles then returns null,
     * loadDirectory turns that into an empty list and the empty hint.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        loadDirectory(currentDirectory)
    }

    private fun loadDirectory(dir: File) {
        // Clearing the flag first means a scan still running will discard its result when it
        // arrives.
        isScanningSpecial = false
        currentDirectory = dir
        tvCurrentPath.text = dir.absolutePath
        
        val parent = dir.parentFile
        // Parent of the storage root, e.g. /storage/emulated when the root is /storage/emulated/0.
        // The up button is hidden at that level and at any folder whose parent is missing or
        // unreadable.
        val sdRoot = Environment.getExternalStorageDirectory().parentFile?.absolutePath ?: "/"
        btnGoParentDir.visibility = if (parent != null && parent.exists() && parent.canRead() && dir.absolutePath != sdRoot) View.VISIBLE else View.GONE

        layoutLoading.visibility = View.VISIBLE
        layoutEmpty.visibility = View.GONE
        rvFileList.visibility = View.GONE

        // Listing and APK parsing run on the two-thread pool; results are only touched on the UI
        // thread. A load that finishes after another folder or the scan was opened is dropped.
        bgExecutor.execute {
            // Null when the folder can't be read, which yields an empty list rather than an error.
            // In the sort below, compareBy on !isDirectory puts false (folders) before true
            // (files).
            val files = dir.listFiles()
            val items = mutableListOf<FileItem>()

            if (files != null) {
                // 文件夹优先，其次按修改时间倒序
                files.sortedWith(compareBy<File> { !it.isDirectory }.thenByDescending { it.lastModified() }).forEach { f ->
                    // 跳过隐藏文件（名为 .apk 的除外）
                    if (f.name.startsWith(".") && f.name != ".apk") return@forEach

                    val isDir = f.isDirectory
                    val isApk = !isDir && f.name.endsWith(".apk", ignoreCase = true)
                    val isImage = !isDir && isImageFile(f.name)
                    // Directories stay selectable so they can be opened; files must match the
                    // requested MIME types.
                    val isValidType = isDir || matchesFilterMime(f.name)

                    val item = FileItem(
                        file = f,
                        isDirectory = isDir,
                        name = f.name,
                        size = if (isDir) 0 else f.length(),
                        lastModified = f.lastModified(),
                        isApk = isApk,
                        isImage = isImage,
                        isSelectable = isValidType
                    )

                    // 解析 APK 的包名、版本与应用名
                    if (isApk) {
                        // Setting sourceDir and publicSourceDir to the archive path lets loadLabel
                        // resolve resources from that file. Any throwable from a corrupt or
                        // partial archive is swallowed, so that APK only loses its extra details
                        // and still appears under its file name. A null label falls back to the
                        // name without extension.
                        try {
                            val pm = packageManager
                            val packageInfo = pm.getPackageArchiveInfo(f.absolutePath, 0)
                            if (packageInfo != null) {
                                val appInfo = packageInfo.applicationInfo
                                appInfo?.sourceDir = f.absolutePath
                                appInfo?.publicSourceDir = f.absolutePath
                                item.apkPackageName = packageInfo.packageName
                                item.apkVersionName = packageInfo.versionName
                                item.apkLabel = appInfo?.loadLabel(pm)?.toString() ?: f.nameWithoutExtension
                            }
                        } catch (e: Throwable) {
                        }
                    }

                    items.add(item)
                }
            }

            runOnUiThread {
                // Compares File paths, so results for a folder the user has left are dropped. Two
                // loads of the same folder both pass, and the later one to finish wins.
                if (isScanningSpecial || currentDirectory != dir) return@runOnUiThread
                layoutLoading.visibility = View.GONE
                rvFileList.visibility = View.VISIBLE
                currentItems.clear()
                currentItems.addAll(items)
                applyFilter()
            }
        }
    }

    /**
     * Searches a fixed set of likely folders for .apk files, whatever the current folder or MIME
     * filter.
     */
    private fun scanAllApksOnDevice() {
        isScanningSpecial = true
        tvCurrentPath.text = "📦 全局 APK 扫描"
        btnGoParentDir.visibility = View.GONE
        layoutLoading.visibility = View.VISIBLE
        layoutEmpty.visibility = View.GONE
        rvFileList.visibility = View.GONE

        bgExecutor.execute {
            val results = mutableListOf<FileItem>()
            // listOfNotNull drops null directory lookups. The storage root comes last, so the
            // folders above are already marked visited and are skipped when the root is walked.
            val scanRoots = listOfNotNull(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                File(Environment.getExternalStorageDirectory(), "bluetooth"),
                File(Environment.getExternalStorageDirectory(), "Tencent"),
                File(Environment.getExternalStorageDirectory(), "Android/data"),
                getExternalFilesDir(null),
                Environment.getExternalStorageDirectory()
            )

            val visitedPaths = HashSet<String>()
            scanRoots.forEach { rootDir ->
                if (!rootDir.exists()) return@forEach
                // add returns false for a path already seen, so a root listed twice, or reached
                // through an earlier root, is not scanned again.
                if (visitedPaths.add(rootDir.absolutePath)) {
                    scanDir(visitedPaths, results, rootDir, 0)
                }
            }

            // Newest first; folders never appear in scan results.
            val sortedResults = results.sortedByDescending { it.lastModified }
            runOnUiThread {
                // Only the flag is checked. A scan superseded by a folder load is dropped, but
                // overlapping scans both land, and the later one replaces the earlier.
                if (!isScanningSpecial) return@runOnUiThread
                layoutLoading.visibility = View.GONE
                rvFileList.visibility = View.VISIBLE
                currentItems.clear()
                currentItems.addAll(sortedResults)
                applyFilter()
            }
        }
    }

    private fun scanDir(visitedPaths: HashSet<String>, results: MutableList<FileItem>, dir: File, depth: Int) {
        // Roots start at depth 0, so recursion covers the root and four levels below it; a call at
        // depth 5 returns at once.
        if (depth > 4 || !dir.exists() || !dir.canRead()) return
        val files = dir.listFiles() ?: return

        files.forEach { f ->
            if (f.isDirectory) {
                // Hidden directories are skipped, but hidden .apk files are not. Marking each
                // directory before descending keeps a folder from being walked twice.
                if (!f.name.startsWith(".") && visitedPaths.add(f.absolutePath)) {
                    scanDir(visitedPaths, results, f, depth + 1)
                }
            } else if (f.name.endsWith(".apk", ignoreCase = true)) {
                // Scan items are always selectable and never flagged as images, because the MIME
                // filter is not consulted here.
                val item = FileItem(
                    file = f,
                    isDirectory = false,
                    name = f.name,
                    size = f.length(),
                    lastModified = f.lastModified(),
                    isApk = true,
                    isSelectable = true
                )

                try {
                    val pm = packageManager
                    val packageInfo = pm.getPackageArchiveInfo(f.absolutePath, 0)
                    if (packageInfo != null) {
                        val appInfo = packageInfo.applicationInfo
                        appInfo?.sourceDir = f.absolutePath
                        appInfo?.publicSourceDir = f.absolutePath
                        item.apkPackageName = packageInfo.packageName
                        item.apkVersionName = packageInfo.versionName
                        item.apkLabel = appInfo?.loadLabel(pm)?.toString() ?: f.nameWithoutExtension
                    }
                } catch (e: Throwable) {
                }
                // Added even when parsing failed, in which case only file data is shown.
                results.add(item)
            }
        }
    }

    /**
     * Matches the keyword case-insensitively against file name, APK label and package name; a
     * blank keyword shows everything loaded.
     */
    private fun applyFilter() {
        val filtered = if (filterKeyword.isBlank()) {
            currentItems
        } else {
            currentItems.filter { item ->
                item.name.contains(filterKeyword, ignoreCase = true) ||
                (item.apkLabel?.contains(filterKeyword, ignoreCase = true) == true) ||
                (item.apkPackageName?.contains(filterKeyword, ignoreCase = true) == true)
            }
        }
        
        adapter.submitList(filtered)
        if (filtered.isEmpty()) {
            layoutEmpty.visibility = View.VISIBLE
            // The hint tells apart an empty search result from a folder or filter that left
            // nothing to show.
            tvEmptyHint.text = if (filterKeyword.isNotBlank()) "未搜索到包含「$filterKeyword」的文件" else "当前目录下没有符合条件的文件"
        } else {
            layoutEmpty.visibility = View.GONE
        }
    }

    /**
     * Tests the extension only, case-insensitively; file content is not inspected.
     */
    private fun isImageFile(name: String): Boolean {
        val n = name.lowercase()
        return n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".webp") || n.endsWith(".bmp") || n.endsWith(".gif")
    }

    /**
     * Maps each MIME type to a fixed set of extensions. Example: with ["image/png"], "Photo.JPG"
     * lowercases to "photo.jpg" and matches the image branch. A type with no branch, such as
     * "text/plain", matches nothing, so only folders remain selectable.
     */
    private fun matchesFilterMime(name: String): Boolean {
        if (mimeTypes.isEmpty() || mimeTypes.any { it == "*/*" || it == "*" }) return true
        val n = name.lowercase()
        mimeTypes.forEach { mime ->
            when {
                mime.contains("package-archive") || mime.endsWith(".apk") -> if (n.endsWith(".apk")) return true
                mime.startsWith("image/") -> if (isImageFile(n)) return true
                mime.startsWith("audio/") -> if (n.endsWith(".mp3") || n.endsWith(".ogg") || n.endsWith(".wav") || n.endsWith(".m4a") || n.endsWith(".aac")) return true
                mime.startsWith("video/") -> if (n.endsWith(".mp4") || n.endsWith(".mkv") || n.endsWith(".3gp") || n.endsWith(".webm")) return true
                mime.contains("zip") || mime.contains("compressed") -> if (n.endsWith(".zip") || n.endsWith(".tar") || n.endsWith(".gz") || n.endsWith(".7z") || n.endsWith(".rar")) return true
            }
        }
        return false
    }

    /**
     * Tries a content URI from the app's FileProvider authority. getUriForFile throws for files
     * outside its configured paths, and the fallback is a plain file URI. The absolute path goes
     * along for callers that read files directly.
     */
    private fun finishWithSingleFile(file: File) {
        val uri: Uri = try {
            FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        } catch (e: Throwable) {
            Uri.fromFile(file)
        }
        val result = Intent().apply {
            data = uri
            putExtra(EXTRA_SELECTED_FILE_PATH, file.absolutePath)
            // Grants the receiver read access to the content URI in data.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    private fun finishWithMultipleFiles(files: List<File>) {
        // An empty list returns without setting a result, leaving the activity open.
        if (files.isEmpty()) return
        val uris = files.map { f ->
            try {
                FileProvider.getUriForFile(this, "$packageName.fileprovider", f)
            } catch (e: Throwable) {
                Uri.fromFile(f)
            }
        }
        // The first URI goes in data, and every URI, the first included, goes in ClipData.
        // Example: three files give data = uri0 and clip items uri0, uri1 and uri2. The read grant
        // flag covers the ClipData URIs as well.
        val result = Intent().apply {
            if (uris.isNotEmpty()) {
                data = uris.first()
                val clip = ClipData.newUri(contentResolver, "Files", uris.first())
                for (i in 1 until uris.size) {
                    clip.addItem(ClipData.Item(uris[i]))
                }
                clipData = clip
            }
            // Paths keep the same order as the URIs.
            val paths = ArrayList(files.map { it.absolutePath })
            putStringArrayListExtra(EXTRA_SELECTED_FILE_PATHS, paths)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        setResult(Activity.RESULT_OK, result)
        finish()
    }
}
