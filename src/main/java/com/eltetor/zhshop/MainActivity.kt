/*
 * The app's home screen. It sends a first-time user to onboarding and closes itself; otherwise it
 * builds the app list and starts several independent network requests (pulse summary, banner ads,
 * announcements, leaderboard preview) whose results reach the shared AppAdapter. Every OkHttp
 * callback runs off the main thread, so each UI change is posted through runOnUiThread. When the
 * pulse summary cannot be loaded or parsed, the first page of the plain app list is loaded
 * instead. The screen also starts a self-update check, a background integrity check, and
 * notification permission and polling setup.
 */
package com.eltetor.zhshop

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.wear.widget.WearableRecyclerView
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.eltetor.zhshop.api.AuthManager
import com.eltetor.zhshop.api.LeaderboardPrefManager
import com.eltetor.zhshop.api.ListStyleManager
import com.eltetor.zhshop.api.NetworkClient
import com.eltetor.zhshop.api.NotificationHelper
import com.eltetor.zhshop.api.NotificationScheduler
import com.eltetor.zhshop.model.AdItem
import com.eltetor.zhshop.model.Announcement
import com.eltetor.zhshop.model.ApiResponse
import com.eltetor.zhshop.model.AppListResponse
import com.eltetor.zhshop.model.LeaderboardEntry
import com.eltetor.zhshop.model.PulseData
import com.eltetor.zhshop.security.ForceUpdateGuard
import com.eltetor.zhshop.security.IntegrityGuard
import com.eltetor.zhshop.security.SecurityReporter
import com.eltetor.zhshop.ui.AppAdapter
import com.eltetor.zhshop.ui.toBannerItems
import com.eltetor.zhshop.widget.LoadingView
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Most fields are lateinit and are assigned in onCreate only after the onboarding check passes, so
 * code that can run without onCreate finishing must check isInitialized first.
 */
class MainActivity : BaseActivity() {

    /**
     * Bound in onCreate and re-styled on every onResume through ListStyleManager.
     */
    private lateinit var recyclerView: WearableRecyclerView
    /**
     * Made visible when a pulse fetch starts and hidden only by the UI-thread branches of the
     * pulse and fallback callbacks.
     */
    private lateinit var progressBar: LoadingView
    /**
     * Retry target, shown only when a load fails while the adapter holds at most three items;
     * tapping it re-runs the home fetches.
     */
    private lateinit var emptyState: View
    /**
     * Internal rather than private, so code outside this class can reach it; every network result
     * on this screen ends up here.
     */
    internal lateinit var adapter: AppAdapter

    /**
     * Registered as a field initializer because the Activity Result API needs registration before
     * the activity is started.
     */
    private val requestNotificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        // The grant result is ignored: polling is rescheduled whether or not permission was given,
        // and it still depends only on a stored access token.
        scheduleNotificationPollingIfNeeded()
    }

    // leaderboard preview cache, keyed by tab type: (fetch time, entries)
    internal val leaderboardPreviewCache = ConcurrentHashMap<String, Pair<Long, List<LeaderboardEntry>>>()
    /**
     * Example: an entry stored at t=1,000,000 ms is reused at t=1,100,000 (100,000 < 180,000) but
     * refetched at t=1,200,000 (200,000 is not below the TTL).
     */
    private val LEADERBOARD_CACHE_TTL_MS = 180_000L // 3 minutes

    /**
     * The onboarding flag is read before any view is bound; if it is false, the method returns
     * early and every lateinit field stays unset.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // 如果用户尚未完成初始引导，直接跳转
        val onboardingPrefs = getSharedPreferences("app_settings_prefs", MODE_PRIVATE)
        // A missing key counts as not completed, so a fresh install always goes to
        // OnboardingActivity first.
        if (!onboardingPrefs.getBoolean("onboarding_completed", false)) {
            startActivity(Intent(this, OnboardingActivity::class.java))
            finish()
            return
        }

        recyclerView = findViewById(R.id.recyclerView)
        progressBar = findViewById(R.id.progressBar)
        emptyState = findViewById(R.id.emptyState)
        // Retry re-runs all four loaders, but the leaderboard call is not forced, so a preview
        // younger than three minutes comes from the cache.
        emptyState.setOnClickListener {
            fetchPulseData()
            fetchAds()
            fetchAnnouncements()
            fetchLeaderboardPreview("upload")
        }

        // The adapter has to exist before any fetch, because every fetch result, including a
        // leaderboard cache hit, is pushed into it.
        setupRecyclerView()
        fetchPulseData()
        fetchAds()
        fetchLeaderboardPreview("upload")
        // Announcements are not requested here directly because fetchPulseData already requests
        // them, together with the visitor record.
        ensureNotificationPermission()
        NotificationHelper.ensureChannel(this)
        checkSelfUpdate()
        runSecuritySpotCheck()
    }

    /**
     * 在后台线程运行完整性检查。
     * 发现严重风险或 proofToken 无效时执行防御、上报并结束进程；
     * 仅有一般风险时只上报。
     */
    private fun runSecuritySpotCheck() {
        // The check runs on a plain Thread that is not tied to the activity lifecycle, so it can
        // finish and even end the process after this screen is gone.
        Thread {
            try {
                val result = IntegrityGuard.runFullCheck(this)
                // 如果本地检查发现威胁或 proofToken 无效，立即销毁
                if (result.hasCriticalRisk || !IntegrityGuard.isProofValid(result.proofToken)) {
                    // In the critical branch, defense runs first, then the report, then a 300 ms
                    // pause on this background thread, and only then the process kills itself by
                    // its own pid.
                    IntegrityGuard.performActiveDefense(this)
                    SecurityReporter.reportSecurityCheck(this, result)
                    Thread.sleep(300)
                    android.os.Process.killProcess(android.os.Process.myPid())
                } else if (!result.isSafe) {
                    // A result that is not safe but also not critical, with a valid proof, is only
                    // reported and the app keeps running.
                    SecurityReporter.reportSecurityCheck(this, result)
                }
            } catch (_: Exception) {
                // 检测异常被忽略
            }
        }.start()
    }

    /**
     * 检查本应用是否有新版本；有则打开 ForceUpdateActivity 并结束当前界面。
     */
    private fun checkSelfUpdate() {
        // Any Throwable from the guard is caught and logged, so a failing update check never stops
        // the home screen from loading.
        try {
            ForceUpdateGuard.check(
                this,
                { latestVersionName, downloadUrl, changelog, sizeBytes, forceUpdate, updateAppId, updateAppName, updateAppIconUrl ->
                    // 有新版本 — 必须在主线程上启动 Activity
                    runOnUiThread {
                        // The result may arrive after the user has left or the activity was
                        // destroyed; starting an activity then is skipped.
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        val intent = Intent(this, ForceUpdateActivity::class.java).apply {
                            putExtra("EXTRA_LATEST_VERSION", latestVersionName)
                            putExtra("EXTRA_DOWNLOAD_URL", downloadUrl)
                            changelog?.let { putExtra("EXTRA_CHANGELOG", it) }
                            sizeBytes?.let { putExtra("EXTRA_SIZE", it) }
                            putExtra("EXTRA_FORCE", forceUpdate)
                            updateAppId?.let { putExtra("EXTRA_APP_ID", it) }
                            updateAppName?.let { putExtra("EXTRA_APP_NAME", it) }
                            updateAppIconUrl?.let { putExtra("EXTRA_ICON_URL", it) }
                            // NEW_TASK together with CLEAR_TASK drops the back stack, so Back from
                            // the update screen cannot return here; finish() also closes this
                            // instance.
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        }
                        startActivity(intent)
                        finish()
                    }
                },
                { proofToken ->
                    // 已是最新版本
                    android.util.Log.d("MainActivity", "checkSelfUpdate: verified up-to-date ($proofToken)")
                }
            )
        } catch (e: Throwable) {
            // Only the message is logged; the home screen stays as it is.
            android.util.Log.w("MainActivity", "checkSelfUpdate failed: ${e.message}")
        }
    }

    /**
     * Attaches the adapter and wires each of its callbacks to a destination screen or action.
     */
    private fun setupRecyclerView() {
        ListStyleManager.applyToRecyclerView(this, recyclerView)
        // Animator or layout-animation setup failures are swallowed, and the list still works
        // without those effects.
        runCatching {
            recyclerView.itemAnimator = com.eltetor.zhshop.widget.SpringItemAnimator()
            recyclerView.layoutAnimation = android.view.animation.AnimationUtils.loadLayoutAnimation(
                this,
                R.anim.layout_animation_staggered
            )
        }
        // An app click passes both the id and the whole app serialized with Gson as JSON.
        adapter = AppAdapter(
            onAppClick = { _, app ->
                val intent = Intent(this, AppDetailActivity::class.java)
                intent.putExtra("EXTRA_APP_ID", app.id)
                intent.putExtra("EXTRA_APP_JSON", Gson().toJson(app))
                startActivityWithFadeThrough(intent)
            },
            onHeaderClick = { startActivity(Intent(this, ProfileActivity::class.java)) },
            onSearchClick = { startActivity(Intent(this, SearchActivity::class.java)) },
            onForumClick = { startActivity(Intent(this, ForumCategoryActivity::class.java)) },
            onCategoryClick = { startActivity(Intent(this, CategoryActivity::class.java)) },
            onRejectedAppsClick = { startActivity(Intent(this, RejectedAppsActivity::class.java)) },
            onChatClick = { startActivity(Intent(this, ChatListActivity::class.java)) },
            onLeaderboardClick = { tab ->
                val intent = Intent(this, LeaderboardActivity::class.java)
                intent.putExtra("extra_type", tab)
                startActivity(intent)
            },
            onLeaderboardTabChange = { tab -> fetchLeaderboardPreview(tab) },
            onBannerClick = { ad -> handleBannerClick(ad.linkUrl, ad.id) },
            onUploadClick = { startActivity(Intent(this, UploadAppActivity::class.java)) },
            onFavoritesClick = { startActivity(Intent(this, FavoritesActivity::class.java)) },
            onNotificationClick = { startActivity(Intent(this, NotificationActivity::class.java)) },
            onSettingsClick = { startActivity(Intent(this, SettingsActivity::class.java)) },
            onCustomizeToolbarClick = { startActivity(Intent(this, ToolbarCustomizeActivity::class.java)) },
            onLogoLongClick = {
                Toast.makeText(
                    this,
                    "通知栏小游戏已启动，下拉通知栏即可游玩",
                    Toast.LENGTH_LONG
                ).show()
                NotificationGameService.launch(this)
            }
        )
        // The leaderboard section's visibility is set from the preference before the adapter is
        // attached, and onResume re-applies it.
        adapter.setShowLeaderboardSection(LeaderboardPrefManager.isHomeLeaderboardEnabled(this))
        recyclerView.adapter = adapter
    }

    /**
     * A refresh re-fetches everything. The leaderboard is forced past the cache, but only for the
     * "upload" tab and only while the feature is enabled.
     */
    override fun onRefresh() {
        fetchPulseData()
        fetchAds()
        fetchAnnouncements()
        if (LeaderboardPrefManager.isHomeLeaderboardEnabled(this)) {
            fetchLeaderboardPreview("upload", force = true)
        }
    }

    // ---------- Leaderboard preview fetch ----------
    private fun fetchLeaderboardPreview(tabType: String, force: Boolean = false) {
        // When the home leaderboard is disabled, nothing is fetched or cached and the adapter is
        // not touched.
        if (!LeaderboardPrefManager.isHomeLeaderboardEnabled(this)) {
            // feature disabled -> do not fetch
            return
        }

        // The cache entry is read once here, and that same entry is reused by the failure callback
        // below.
        val now = System.currentTimeMillis()
        val cached = leaderboardPreviewCache[tabType]
        // force=true skips a fresh cache hit; without force, a hit younger than the TTL is pushed
        // to the adapter and no request is made.
        if (!force && cached != null && now - cached.first < LEADERBOARD_CACHE_TTL_MS) {
            adapter.updateLeaderboardData(tabType, cached.second)
            return
        }

        // limit=3 asks only for the top three entries shown in the home preview.
        val url = "${NetworkClient.BASE_URL}/leaderboard/$tabType?limit=3"
        val request = Request.Builder().url(url).build()
        NetworkClient.getClient(this).newCall(request).enqueue(object : Callback {
            // A transport failure re-shows the entry read before the request, however old it is;
            // with no entry the section is left as it was.
            override fun onFailure(call: Call, e: IOException) {
                // keep showing the stale entries, if any
                if (cached != null) {
                    runOnUiThread { adapter.updateLeaderboardData(tabType, cached.second) }
                }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val bodyStr = response.body?.string()
                    // An HTTP error or a blank body returns silently, leaving the stale cache and
                    // the adapter unchanged.
                    if (!response.isSuccessful || bodyStr.isNullOrBlank()) return
                    try {
                        val type = object : TypeToken<ApiResponse<List<LeaderboardEntry>>>() {}.type
                        val result = Gson().fromJson<ApiResponse<List<LeaderboardEntry>>>(bodyStr, type)
                        // A null result or null data becomes an empty list, and that empty list is
                        // cached and shown like real data for the full TTL.
                        val entries = result?.data ?: emptyList()
                        // The timestamp is taken at response time, not request time, so the TTL
                        // counts from when the data arrived.
                        leaderboardPreviewCache[tabType] = Pair(System.currentTimeMillis(), entries)
                        runOnUiThread { adapter.updateLeaderboardData(tabType, entries) }
                    } catch (e: Exception) {
                        android.util.Log.w("MainActivity", "Leaderboard parse failed: ${e.message}")
                    }
                }
            }
        })
    }

    // ---------- Data fetching (Pulse-aware) ----------
    private fun fetchPulseData() {
        // The spinner is shown synchronously on the calling thread, which is the main thread for
        // each caller here.
        progressBar.visibility = View.VISIBLE
        val request = Request.Builder()
            .url("${NetworkClient.BASE_URL}/pulse")
            .build()
        NetworkClient.getClient(this).newCall(request).enqueue(object : Callback {
            // The fallback is started on the UI thread; fetchAppsFallback then hides the spinner
            // in its own callbacks.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    // fallback to apps list
                    fetchAppsFallback()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val bodyStr = response.body?.string()
                    // A non-success status or a blank body skips both parsers and goes straight to
                    // the app-list fallback.
                    if (!response.isSuccessful || bodyStr.isNullOrBlank()) {
                        runOnUiThread { fetchAppsFallback() }
                        return
                    }

                    // Try strict parsing first, but fall back to JsonParser to be robust if backend returns different shapes
                    var pulseData: PulseData? = null

                    // Standard parse with ApiResponse wrapper
                    try {
                        val type = object : TypeToken<ApiResponse<PulseData>>() {}.type
                        val wrapper = Gson().fromJson<ApiResponse<PulseData>>(bodyStr, type)
                        pulseData = wrapper?.data
                    } catch (e: Throwable) {
                        android.util.Log.w("MainActivity", "Standard pulse parse failed: ${e.message}, trying fallback parser")
                    }

                    // If the standard parse yielded no data, inspect the raw JSON
                    if (pulseData == null) {
                        try {
                            val root = JsonParser.parseString(bodyStr)
                            // Only a JSON object is inspected; arrays and primitives leave
                            // pulseData null, which leads to the fallback.
                            if (root.isJsonObject) {
                                val obj = root.asJsonObject
                                val gson = Gson()
                                // if object contains "data" key, attempt to parse that as PulseData
                                if (obj.has("data") && obj.get("data").isJsonObject) {
                                    // A "data" member is used only if it is an object; a null or
                                    // array "data" moves on to the top-level check.
                                    pulseData = gson.fromJson(obj.get("data"), PulseData::class.java)
                                } else if (obj.has("totals") || obj.has("top_downloads")) {
                                    // maybe the server returned the PulseData directly at top-level
                                    pulseData = gson.fromJson(obj, PulseData::class.java)
                                }
                            }
                        } catch (e: Throwable) {
                            android.util.Log.e("MainActivity", "Fallback pulse parse failed: ${e.message}")
                        }
                    }

                    // The spinner is hidden here even when the fallback starts, and the fallback
                    // request then runs with no spinner.
                    runOnUiThread {
                        progressBar.visibility = View.GONE
                        // Any non-null result counts as success, even if all of its fields are
                        // empty.
                        if (pulseData != null) {
                            emptyState.visibility = View.GONE
                            adapter.submitPulseData(pulseData)
                        } else {
                            // fallback
                            fetchAppsFallback()
                        }
                    }
                }
            }
        })
        // Both calls are made as soon as the pulse request is queued, without waiting for its
        // result, so each pulse load also posts a visit and reloads announcements.
        recordVisitor()
        fetchAnnouncements()
    }

    /**
     * Loads only page 1 with 20 items; nothing here asks for later pages.
     */
    private fun fetchAppsFallback() {
        // Fallback: first page of the plain app list
        val request = Request.Builder()
            .url("${NetworkClient.BASE_URL}/apps?page=1&page_size=20")
            .build()
        NetworkClient.getClient(this).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    // The empty state appears only while the adapter has at most three items;
                    // otherwise the current content stays and only the toast tells the user the
                    // request failed.
                    if (adapter.itemCount <= 3) emptyState.visibility = View.VISIBLE
                    Toast.makeText(this@MainActivity, "网络连接异常，点击重试", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val bodyStr = response.body?.string()
                    if (response.isSuccessful && !bodyStr.isNullOrBlank()) {
                        try {
                            val listType = object : TypeToken<ApiResponse<AppListResponse>>() {}.type
                            val result = Gson().fromJson<ApiResponse<AppListResponse>>(bodyStr, listType)
                            // A missing data object or list becomes an empty list, which is
                            // handled like an empty server result.
                            val list = result?.data?.list ?: emptyList()
                            runOnUiThread {
                                progressBar.visibility = View.GONE
                                if (list.isNotEmpty()) {
                                    emptyState.visibility = View.GONE
                                    adapter.submitList(list)
                                } else if (adapter.itemCount <= 3) {
                                    emptyState.visibility = View.VISIBLE
                                }
                            }
                        } catch (e: Throwable) {
                            runOnUiThread {
                                progressBar.visibility = View.GONE
                                if (adapter.itemCount <= 3) emptyState.visibility = View.VISIBLE
                            }
                        }
                    } else {
                        runOnUiThread {
                            progressBar.visibility = View.GONE
                            if (adapter.itemCount <= 3) emptyState.visibility = View.VISIBLE
                        }
                    }
                }
            }
        })
    }

    /**
     * Any failure here, whether transport, status or parse, is dropped without a message, and the
     * previous announcement stays.
     */
    private fun fetchAnnouncements() {
        val request = Request.Builder()
            .url("${NetworkClient.BASE_URL}/announcements")
            .build()
        NetworkClient.getClient(this).newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val bodyStr = response.body?.string()
                    // The body is checked only for null, not for blank; if parsing yields no
                    // result, the exception it causes is caught and ignored below.
                    if (response.isSuccessful && bodyStr != null) {
                        try {
                            val type = object : TypeToken<ApiResponse<List<Announcement>>>() {}.type
                            val result: ApiResponse<List<Announcement>> = Gson().fromJson(bodyStr, type)
                            val list = result.data
                            // Only the first announcement is shown, as its title with a fixed
                            // prefix; an empty or missing list leaves the text unchanged.
                            if (!list.isNullOrEmpty()) {
                                runOnUiThread { adapter.setAnnouncement("公告: ${list[0].title}") }
                            }
                        } catch (e: Exception) {
                        }
                    }
                }
            }

            override fun onFailure(call: Call, e: IOException) {}
        })
    }

    /**
     * Fire-and-forget visit counter: a POST with an empty body, and both the result and any
     * failure are ignored.
     */
    private fun recordVisitor() {
        val request = Request.Builder()
            .url("${NetworkClient.BASE_URL}/visitors")
            .post("".toRequestBody(null))
            .build()
        NetworkClient.getClient(this).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}

            override fun onResponse(call: Call, response: Response) {
                // The response is closed without reading its body so the connection is released.
                response.close()
            }
        })
    }

    /**
     * Banner ads for the "banner" position are converted with toBannerItems before they reach the
     * adapter.
     */
    private fun fetchAds() {
        val request = Request.Builder()
            .url("${NetworkClient.BASE_URL}/android/ads?position=banner")
            .build()
        NetworkClient.getClient(this).newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val bodyStr = response.body?.string()
                    if (response.isSuccessful && bodyStr != null) {
                        try {
                            val type = object : TypeToken<ApiResponse<List<AdItem>>>() {}.type
                            val result: ApiResponse<List<AdItem>> = Gson().fromJson(bodyStr, type)
                            val list = result.data
                            // An empty or missing ad list leaves the current banners unchanged
                            // instead of clearing them.
                            if (!list.isNullOrEmpty()) {
                                val adsRaw = list
                                val banners = adsRaw.toBannerItems()
                                runOnUiThread { adapter.setBanners(banners) }
                            }
                        } catch (e: Exception) {
                            android.util.Log.e("MainActivity", "Ads parse failed: ${e.message}")
                        }
                    }
                }
            }

            override fun onFailure(call: Call, e: IOException) {}
        })
    }

    /**
     * Resolves a banner tap: with no link, the banner id picks an internal screen; otherwise the
     * link prefix decides.
     */
    private fun handleBannerClick(linkUrl: String?, bannerId: String?) {
        if (linkUrl.isNullOrBlank()) {
            // Only "ad_forum" and "ad_rejected" are mapped, and any other id, including null, does
            // nothing.
            when (bannerId) {
                "ad_forum" -> startActivity(Intent(this, ForumCategoryActivity::class.java))
                "ad_rejected" -> startActivity(Intent(this, RejectedAppsActivity::class.java))
                else -> {
                }
            }
            return
        }

        when {
            linkUrl.startsWith("internal:forum") -> startActivity(Intent(this, ForumCategoryActivity::class.java))
            linkUrl.startsWith("internal:rejected") -> startActivity(Intent(this, RejectedAppsActivity::class.java))
            linkUrl.startsWith("http://") || linkUrl.startsWith("https://") -> openExternalUrl(linkUrl)
            else -> openExternalUrl(if (linkUrl.contains("://")) linkUrl else "https://$linkUrl")
        }
    }

    /**
     * Any exception from starting the viewer, for example when no app can handle the URI, becomes
     * a short toast instead of a crash.
     */
    private fun openExternalUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Toast.makeText(this, "无法打开链接", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Style and leaderboard settings are re-applied on each resume, so changes made in other
     * screens show up on return.
     */
    override fun onResume() {
        super.onResume()
        // The isInitialized guards cover an instance whose onCreate returned before binding views
        // or creating the adapter.
        if (::recyclerView.isInitialized) {
            ListStyleManager.applyToRecyclerView(this, recyclerView)
        }
        if (::adapter.isInitialized) {
            val enabled = LeaderboardPrefManager.isHomeLeaderboardEnabled(this)
            adapter.setShowLeaderboardSection(enabled)
            adapter.refreshToolbar()
        }
        // The background style is applied on each resume in the default mode.
        com.eltetor.zhshop.widget.BackgroundStyleManager.apply(
            this,
            com.eltetor.zhshop.widget.BackgroundStyleManager.BgMode.DEFAULT
        )
    }

    /**
     * Polling is scheduled first, whatever the permission state, so it is set up on API levels
     * below 33 and when permission is already held.
     */
    private fun ensureNotificationPermission() {
        scheduleNotificationPollingIfNeeded()
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); older versions
        // need no request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return
        }
        // The launcher registered above handles the answer, and its callback reschedules polling.
        requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Scheduling happens only when AuthManager returns a non-null access token, so a logged-out
     * user gets no polling.
     */
    private fun scheduleNotificationPollingIfNeeded() {
        if (AuthManager(this).getAccessToken() != null) {
            NotificationScheduler.schedule(this)
        }
    }

    /**
     * Returns false, so this screen opts out of swipe-back.
     */
    override fun isSwipeBackEnabled(): Boolean = false

}
