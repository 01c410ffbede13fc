/*
 * Runs the store's home screen. It inflates a view binding, wires the app-list and ad-banner
 * adapters, and renders HomeViewModel LiveData into several parts of the screen: app rows, an
 * announcement list, a random two-app recommendation strip, loading and error states, and an
 * auto-advancing ad carousel. onViewCreated runs its setup in a fixed order: adapters, then
 * listeners, then observers, then a listener for a category chosen on another screen. Each step is
 * guarded, so a failure is only logged. The nullable binding is the shared state: it is set at
 * inflation, read through safe calls everywhere, and cleared in onDestroyView after the carousel's
 * pending callbacks are removed. Announcement rows, their bottom-sheet detail and the
 * recommendation cards are all built in code.
 */
package com.eltetor.zhshop.ui.home

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.eltetor.zhshop.R
import com.eltetor.zhshop.data.api.RetrofitClient
import com.eltetor.zhshop.data.repository.AppRepository
import com.eltetor.zhshop.databinding.FragmentHomeBinding
import com.eltetor.zhshop.ui.widget.ZHAnimator
import com.eltetor.zhshop.ui.widget.ZHEmptyState
import com.eltetor.zhshop.util.DialogHelper
import com.eltetor.zhshop.util.ShimmerHelper
import com.eltetor.zhshop.util.ZHSettings

class HomeFragment : Fragment() {

    /**
     * Holds the binding only between a successful inflate in onCreateView and onDestroyView. It
     * stays null when inflation throws, because the assignment never completes.
     */
    private var _binding: FragmentHomeBinding? = null
    /**
     * Returns the nullable backing field, so every access uses safe calls. Once the view is
     * destroyed, those calls do nothing instead of touching stale views.
     */
    private val binding get() = _binding

    /**
     * The factory lambda runs only when no HomeViewModel exists yet for this fragment. A
     * repository over the shared API service is therefore built once per ViewModel, and the
     * ViewModel survives view recreation.
     */
    private val viewModel: HomeViewModel by viewModels {
        HomeViewModel.Factory(AppRepository(RetrofitClient.apiService))
    }

    /**
     * Assigned in setupRecyclerViews. The apps observer reads it later, so that setup step must
     * run before observeViewModel.
     */
    private lateinit var appAdapter: AppAdapter
    private lateinit var bannerAdapter: BannerAdapter
    /**
     * When non-null, the first apps emission hides the shimmer on the root and resets this to
     * null, so the hide happens at most once.
     */
    private var shimmerLayout: com.facebook.shimmer.ShimmerFrameLayout? = null

    /**
     * Posts carousel ticks on the main thread, where ViewPager changes are allowed.
     */
    private val adHandler = Handler(Looper.getMainLooper())
    private var autoScrollRunnable: Runnable? = null
    /**
     * Each carousel tick checks this flag before acting, so stopping the carousel takes effect
     * even for a tick that is already running.
     */
    private var isAutoScrolling = false

    /** dp -> px helper. */
    private fun dpToPx(value: Int): Int {
        // Truncates rather than rounds. At density 2.75, dpToPx(500) gives 1375 px and dpToPx(1)
        // gives 2 px.
        val density = resources.displayMetrics.density
        return (value * density).toInt()
    }

    /**
     * Inflates the layout. If inflation fails, the error is logged and a simple
     * programmatic error view is returned instead.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The catch is for Throwable, so errors raised during inflation are also caught.
        return try {
            _binding = FragmentHomeBinding.inflate(inflater, container, false)
            binding?.root
        } catch (e: Throwable) {
            android.util.Log.e("HomeFrag", "onCreateView inflate failed", e)
            // With no attached context there is nothing to build, and the fragment ends up with no
            // view. When the fallback frame is returned instead, _binding stays null and the
            // binding-based setup in onViewCreated does nothing.
            val ctx = context ?: return null
            // Programmatic fallback view showing an error message on a dark background.
            android.widget.FrameLayout(ctx).apply {
                layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                )
                setBackgroundColor(android.graphics.Color.parseColor("#0D1117"))
                val tv = android.widget.TextView(ctx).apply {
                    text = "⚠️ 界面加载失败\n请重启应用"
                    setTextColor(android.graphics.Color.parseColor("#F0F6FC"))
                    textSize = 16f
                    gravity = android.view.Gravity.CENTER
                    // At density 2, the fallback text gets 80 px of vertical padding and 120 px of
                    // horizontal padding.
                    val pad = dpToPx(40)
                    val padH = dpToPx(60)
                    setPadding(padH, pad, padH, pad)
                }
                addView(tv)
            }
        }
    }

    /**
     * Each setup step is wrapped so that a failure is logged without stopping the remaining steps.
     *
     * In minimalist mode (ZHSettings.minimalistMode) the ad and announcement containers are hidden.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Hide ad and announcement containers in minimalist mode
        if (ZHSettings.minimalistMode) {
            // Applied before setup so the carousel can still be wired. The ads and announcement
            // observers keep these containers hidden while minimalist mode is on.
            binding?.vpAds?.visibility = View.GONE
            binding?.llAnnouncement?.visibility = View.GONE
        }

        // Runs first because the observers call submitList on both lateinit adapters. If this step
        // fails, an observer's own runCatching catches the uninitialized-property error.
        runCatching { setupRecyclerViews() }.onFailure { android.util.Log.e("HomeFrag", "setupRecyclerViews", it) }
        runCatching { setupListeners() }.onFailure { android.util.Log.e("HomeFrag", "setupListeners", it) }
        runCatching { observeViewModel() }.onFailure { android.util.Log.e("HomeFrag", "observeViewModel", it) }
        // Registered on every view creation. The key's LiveData re-delivers its last value to a
        // new observer, so a rotated screen fetches the previously chosen category again.
        runCatching { handleCategoryResult() }.onFailure { android.util.Log.e("HomeFrag", "handleCategoryResult", it) }
        
        // The cascade animation only needs the root view and the context, so it runs after all
        // wiring is done.
        binding?.root?.let { rootView ->
            ZHAnimator.cascade(rootView, requireContext())
        }
        
        // Fetch only on first creation, not when recreated with saved state.
        if (savedInstanceState == null) {
            // Only the app list is fetched here. Ads and announcements are requested in this file
            // only by pull-to-refresh, and ads also by the error view's click.
            runCatching { viewModel.fetchApps() }.onFailure { android.util.Log.e("HomeFrag", "fetchApps initial", it) }
        }
    }

    private fun handleCategoryResult() {
        runCatching {
            // Listens on this screen's own back-stack entry for "selected_category_id". Each value
            // written to that key triggers fetchApps with the id as the category.
            findNavController().currentBackStackEntry?.savedStateHandle?.getLiveData<String>(
                "selected_category_id"
            )?.observe(viewLifecycleOwner) { categoryId ->
                runCatching { viewModel.fetchApps(categoryId) }.onFailure { android.util.Log.e("HomeFrag", "category result callback", it) }
            }
        }
    }

    private fun setupListeners() {
        binding?.apply {
            swipeRefresh?.let { sr ->
                sr.setColorSchemeColors(
                    ContextCompat.getColor(requireContext(), R.color.accent),
                    ContextCompat.getColor(requireContext(), R.color.accent_dark)
                )
                // Colours the circle behind the refresh spinner. The line above sets the spinner's
                // two arrow colours.
                sr.setProgressBackgroundColorSchemeColor(
                    ContextCompat.getColor(requireContext(), R.color.bg_refresh)
                )
                // Requests all three data sets at once. The spinner is cleared by the isLoading
                // observer when loading becomes false, not here.
                sr.setOnRefreshListener {
                    runCatching {
                        viewModel.fetchAds()
                        viewModel.fetchApps()
                        viewModel.fetchAnnouncements()
                    }.onFailure { android.util.Log.e("HomeFrag", "swipeRefresh", it) }
                }
            }

            // Pull-to-refresh is enabled only while the app bar is fully expanded (offset == 0).
            appBar?.addOnOffsetChangedListener { _, offset ->
                swipeRefresh?.isEnabled = offset == 0
            }

            // Show the scroll-to-top button once scrolled past 500dp
            val threshold = dpToPx(500)
            // The threshold is computed once, when the listener is set. scrollY is in pixels, so
            // at density 3 the button appears past 1500 px.
            scrollContent?.setOnScrollChangeListener { _, _, scrollY, _, _ ->
                fabScrollTop?.visibility = if (scrollY > threshold) View.VISIBLE else View.GONE
            }

            // Only scrolls the content view. The button hides itself through the scroll listener
            // once scrollY drops to the threshold or below.
            fabScrollTop?.setOnClickListener {
                scrollContent?.smoothScrollTo(0, 0)
            }

            // Long-pressing the toolbar area expands the app bar and scrolls back to the top
            toolbarArea?.setOnLongClickListener { v ->
                ZHAnimator.tap(v, context)
                // Expands the app bar as well, which also re-enables pull-to-refresh through the
                // offset listener.
                appBar?.setExpanded(true, true)
                scrollContent?.smoothScrollTo(0, 0)
                DialogHelper.toastInfo(requireContext(), "已返回顶部")
                // Returning true consumes the long press, so no ordinary click follows it.
                true
            }

            btnCategories?.setOnClickListener {
                // Navigation is guarded because navigate throws if the destination cannot be
                // reached from the current one, for example on a rapid double tap.
                runCatching { findNavController().navigate(R.id.categoryListFragment) }
                    .onFailure { android.util.Log.e("HomeFrag", "btnCategories click", it) }
            }

            btnMore?.setOnClickListener {
                runCatching { findNavController().navigate(R.id.action_homeFragment_to_menuFragment) }
                    .onFailure { android.util.Log.e("HomeFrag", "btnMore click", it) }
            }

            // Reacts to any editor action id. It always returns true, so the event is consumed
            // even when nothing navigates.
            etSearch?.setOnEditorActionListener { _, _, _ ->
                runCatching {
                    // Blank or whitespace-only input does not navigate. The trimmed query goes to
                    // the search screen as its "query" argument.
                    val query = etSearch?.text.toString().trim()
                    // For example, "  maps " navigates with query "maps", while "   " does
                    // nothing.
                    if (query.isNotEmpty()) {
                        findNavController().navigate(R.id.action_homeFragment_to_searchFragment, Bundle().apply { putString("query", query) })
                    }
                }.onFailure { android.util.Log.e("HomeFrag", "etSearch action", it) }
                true
            }
        }
    }

    private fun setupRecyclerViews() {
        binding?.apply {
            // Without a context the method returns before either adapter is assigned. The
            // observers then fail inside their guards.
            val ctx = context ?: return

            // A null linkUrl makes the click do nothing. A URL with no handling activity throws
            // from startActivity, and that is logged.
            bannerAdapter = BannerAdapter { ad ->
                runCatching {
                    ad.linkUrl?.let { url ->
                        startActivity(android.content.Intent(
                            android.content.Intent.ACTION_VIEW,
                            android.net.Uri.parse(url)
                        ))
                    }
                }.onFailure { android.util.Log.e("HomeFrag", "banner click", it) }
            }

            // Use vpAdsInner if present, otherwise vpAds when it is itself a ViewPager.
            runCatching {
                // When neither view is a ViewPager, the banner gets no adapter and no page
                // listener. It stays empty, but setup carries on.
                val vp = vpAdsInner ?: (vpAds as? androidx.viewpager.widget.ViewPager)
                vp?.let {
                    it.adapter = bannerAdapter
                    it.addOnPageChangeListener(object : androidx.viewpager.widget.ViewPager.OnPageChangeListener {
                        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit
                        override fun onPageScrollStateChanged(state: Int) = Unit

                        // Keeps the three dot indicators in step with manual swipes as well as
                        // automatic ones.
                        override fun onPageSelected(position: Int) {
                            updateDotIndicators(position)
                        }
                    })
                }
            }.onFailure { android.util.Log.e("HomeFrag", "setup banner VP", it) }

            appAdapter = AppAdapter { app ->
                runCatching {
                    // Passes only the app id to the detail screen through the generated directions
                    // class. The detail screen reloads everything else.
                    val action = HomeFragmentDirections.actionHomeFragmentToAppDetailFragment(app.id)
                    findNavController().navigate(action)
                }.onFailure { android.util.Log.e("HomeFrag", "app click", it) }
            }

            runCatching {
                rvApps?.apply {
                    // Uses a vertical LinearLayoutManager, and the adapter is the one the apps
                    // observer feeds.
                    layoutManager = LinearLayoutManager(ctx)
                    adapter = appAdapter
                }
            }.onFailure { android.util.Log.e("HomeFrag", "setup rvApps", it) }
        }
    }

    private fun observeViewModel() {
        binding?.apply {
            viewModel.apps.observe(viewLifecycleOwner) { apps ->
                android.util.Log.d("HomeFrag", "apps observer triggered: apps=$apps, size=${apps?.size}")
                runCatching {
                    // A null emission is treated like an empty list, so the empty state shows and
                    // the recommendations hide.
                    val safeApps = apps.orEmpty()
                    android.util.Log.d("HomeFrag", "submitList size=${safeApps.size}, appAdapter initialized=${this@HomeFragment::appAdapter.isInitialized}")
                    // takeIf runs the block only while shimmerLayout is set. Resetting it here
                    // stops the shimmer from being hidden again on later emissions.
                    binding?.takeIf { shimmerLayout != null }?.let {
                        ShimmerHelper.hideShimmer(it.root)
                        shimmerLayout = null
                    }
                    // The list is handed over on every emission, including an empty one, so stale
                    // rows are cleared.
                    appAdapter.submitList(safeApps)
                    android.util.Log.d("HomeFrag", "submitList done, adapter itemCount=${appAdapter.itemCount}")
                    // tvEmpty may be a plain view or a ZHEmptyState. Only the latter gets its
                    // message and icon, but both get their visibility toggled.
                    tvEmpty?.let { empty ->
                        (empty as? ZHEmptyState)?.let { es ->
                            es.setMessage("暂无应用")
                            es.setIcon("📭")
                        }
                        // The empty view and the list are always exclusive: an empty list shows
                        // tvEmpty and hides rvApps, and a non-empty list does the reverse.
                        empty.visibility = if (safeApps.isEmpty()) View.VISIBLE else View.GONE
                    }
                    rvApps?.visibility = if (safeApps.isEmpty()) View.GONE else View.VISIBLE

                    // The "Guess what you like to use" module takes 2 random ones from the current list as soft recommendations
                    setupRecommended(safeApps)
                }.onFailure { android.util.Log.e("HomeFrag", "apps observer FAILED", it) }
            }

            // Announcement card — show when data present, hide when null / empty.
            viewModel.announcements.observe(viewLifecycleOwner) { list ->
                runCatching {
                    val announcements = list.orEmpty()
                    if (announcements.isNotEmpty()) {
                        // Minimalist mode is checked on every emission, so data arriving later
                        // cannot reveal the card the mode hid.
                        llAnnouncement?.visibility = if (ZHSettings.minimalistMode) View.GONE else View.VISIBLE
                        // Shows the count of items in the list. Three announcements give "3"
                        // followed by the suffix.
                        tvAnnouncementCount?.text = "${announcements.size}条"
                        // The list is cleared before rebuilding, so repeated emissions replace
                        // rows instead of appending duplicates.
                        llAnnouncementList?.removeAllViews()

                        for (announcement in announcements) {
                            // Each row is guarded separately, so one announcement that fails to
                            // build does not drop the rest.
                            runCatching {
                                val itemView = createAnnouncementItem(announcement)
                                llAnnouncementList?.addView(itemView)
                            }.onFailure { android.util.Log.e("HomeFrag", "add announcement item", it) }
                        }
                    } else {
                        llAnnouncement?.visibility = View.GONE
                    }
                }.onFailure { android.util.Log.e("HomeFrag", "announcements observer", it) }
            }

            viewModel.isLoading.observe(viewLifecycleOwner) { loading ->
                runCatching {
                    binding?.apply {
                        // The inline progress bar is toggled only when no pull-to-refresh is
                        // running. During a pull, only the swipe spinner shows.
                        if (swipeRefresh?.isRefreshing == false) {
                            pbLoading?.visibility = if (loading) View.VISIBLE else View.GONE
                        }
                        // Trace for a pull: isRefreshing is true, loading true leaves pbLoading
                        // untouched, and loading false also skips pbLoading and then stops the
                        // spinner here.
                        if (!loading) swipeRefresh?.isRefreshing = false
                    }
                }.onFailure { android.util.Log.e("HomeFrag", "isLoading observer", it) }
            }

            viewModel.error.observe(viewLifecycleOwner) { error ->
                runCatching {
                    // A non-null error shows the error view with the message in its text. A later
                    // null emission hides it again.
                    if (error != null) {
                        tvError?.visibility = View.VISIBLE
                        tvErrorText?.text = "加载失败: $error\n点击刷新重试"
                    } else {
                        tvError?.visibility = View.GONE
                    }
                }.onFailure { android.util.Log.e("HomeFrag", "error observer", it) }
            }

            // Show the banner and start the carousel when ads are present.
            viewModel.ads.observe(viewLifecycleOwner) { list ->
                runCatching {
                    val ads = list.orEmpty()
                    if (ads.isNotEmpty()) {
                        // Minimalist mode wins even when ads exist, but bannerAdapter still
                        // receives the list and the carousel still starts.
                        vpAds?.visibility = if (ZHSettings.minimalistMode) View.GONE else View.VISIBLE
                        bannerAdapter.submitList(ads)
                        // A new list resets the highlight to the first dot and restarts the
                        // carousel with the new count.
                        updateDotIndicators(0)
                        startAdAutoScroll(ads.size)
                    } else {
                        vpAds?.visibility = View.GONE
                        // An empty or null list removes any pending tick, so the carousel never
                        // advances over an empty adapter.
                        stopAdAutoScroll()
                    }
                }.onFailure { android.util.Log.e("HomeFrag", "ads observer", it) }
            }

            // Retries ads and apps only. Announcements are left as they are.
            tvError?.setOnClickListener {
                runCatching {
                    viewModel.fetchAds()
                    viewModel.fetchApps()
                }.onFailure { android.util.Log.e("HomeFrag", "error view click", it) }
            }
        }
    }

    // ========== Ad carousel auto-scroll ==========

    private fun startAdAutoScroll(totalAds: Int) {
        // With zero ads or one ad there is nothing to cycle, and nothing is scheduled.
        if (totalAds <= 1) return
        // Clears any earlier chain first, so only one tick sequence is ever queued.
        stopAdAutoScroll()
        isAutoScrolling = true
        // Each tick schedules the next one, forming a self-repeating 4-second chain.
        autoScrollRunnable = object : Runnable {
            override fun run() {
                runCatching {
                    // Once onDestroyView has cleared the binding, the tick returns without
                    // reposting, which ends the chain.
                    val binding = binding ?: return
                    if (!isAutoScrolling) return
                    // Only the inner ViewPager is advanced. If it is null, the tick ends without
                    // reposting.
                    binding.vpAdsInner?.let { vp ->
                        val nextPos = (vp.currentItem + 1) % totalAds
                        // totalAds is fixed when the chain starts. With 3 ads and currentItem 2,
                        // nextPos is (2 + 1) % 3 = 0, so the carousel wraps to the first ad.
                        vp.setCurrentItem(nextPos, true)
                        adHandler.postDelayed(this, 4000)
                    }
                }.onFailure { android.util.Log.e("HomeFrag", "auto scroll tick", it) }
            }
        }
        // The first advance comes 4000 ms after the ads arrive, not immediately.
        adHandler.postDelayed(autoScrollRunnable!!, 4000)
    }

    private fun stopAdAutoScroll() {
        isAutoScrolling = false
        // Removes the pending tick from the handler's queue. The cleared flag also stops a tick
        // that is already running.
        autoScrollRunnable?.let { adHandler.removeCallbacks(it) }
        autoScrollRunnable = null
    }

    private fun updateDotIndicators(position: Int) {
        runCatching {
            binding?.apply {
                // Only three dot views exist. A dot is active exactly when its index equals
                // position, so position 1 lights dot1 and dims dot0 and dot2.
                val dots = arrayOf(dot0, dot1, dot2)
                dots.forEachIndexed { i, dot ->
                    dot?.setBackgroundResource(
                        if (i == position) R.drawable.bg_dot_active
                        else R.drawable.bg_dot_inactive
                    )
                }
            }
        }.onFailure { android.util.Log.e("HomeFrag", "updateDotIndicators", it) }
    }

    // ========== Announcements ==========

    private fun createAnnouncementItem(announcement: com.eltetor.zhshop.data.model.Announcement): View {
        val ctx = context ?: return android.widget.FrameLayout(requireContext())

        // The whole row is a clickable frame that opens the detail sheet for its announcement.
        return android.widget.FrameLayout(ctx).apply {
            layoutParams = android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            )
            isClickable = true
            isFocusable = true
            // Vertical padding of 8 dp sits on the frame, and horizontal padding of 16 dp sits on
            // the inner row.
            setPadding(0, dpToPx(8), 0, dpToPx(8))
            setOnClickListener {
                showAnnouncementDetail(announcement)
            }

            val inner = android.widget.LinearLayout(ctx).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                setPadding(dpToPx(16), 0, dpToPx(16), 0)
            }

            val typeTag = TextView(ctx).apply {
                val type = announcement.type
                // A null or empty type falls back to a fixed label, so the chip is never blank.
                text = if (!type.isNullOrEmpty()) type else "通知"
                setTextColor(android.graphics.Color.parseColor("#FFFF8A95"))
                textSize = 10f
                setBackgroundResource(R.drawable.bg_tag_chip)
                setPadding(dpToPx(8), dpToPx(2), dpToPx(8), dpToPx(2))
            }

            val titleText = TextView(ctx).apply {
                text = announcement.title
                setTextColor(android.graphics.Color.parseColor("#E6FFFFFF"))
                textSize = 13f
                maxLines = 1
                ellipsize = android.text.TextUtils.TruncateAt.END
                // A width of 0 with weight 1 makes the title take all the space between the chip
                // and the arrow. Long titles are cut to one line with an ellipsis.
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f
                ).apply { marginStart = dpToPx(12) }
            }

            val arrow = TextView(ctx).apply {
                text = "›"
                setTextColor(ContextCompat.getColor(ctx, R.color.text_muted))
                textSize = 16f
            }

            // The order of these calls sets the left-to-right order: chip, title, arrow.
            inner.addView(typeTag)
            inner.addView(titleText)
            inner.addView(arrow)
            addView(inner)
        }
    }

    private fun showAnnouncementDetail(announcement: com.eltetor.zhshop.data.model.Announcement) {
        runCatching {
            val ctx = context ?: return
            // Inflated without a parent, because the dialog becomes its parent through
            // setContentView.
            val sheetBinding = com.eltetor.zhshop.databinding.LayoutAnnouncementBottomSheetBinding
                .inflate(android.view.LayoutInflater.from(ctx))
            val sheet = BottomSheetDialog(ctx, R.style.Theme_zhshop_BottomSheetDialog)

            sheetBinding.tvDetailTitle.text = announcement.title
            sheetBinding.tvDetailContent.text = announcement.content
            // A null creation time shows a fixed placeholder after the prefix.
            sheetBinding.tvDetailDate.text = "发布于 ${announcement.createdAt ?: "未知"}"

            // The first value of the pair is the label and the second is its colour.
            val resolved = resolveAnnouncementType(announcement.type)
            sheetBinding.tvDetailType.text = resolved.first
            sheetBinding.tvDetailType.setTextColor(resolved.second)

            val charCount = announcement.content.length
            // Integer division with a floor of 1. 650 characters give 2 minutes, and 120
            // characters give 0, raised to 1.
            val minutes = (charCount / 300).coerceAtLeast(1)
            sheetBinding.tvDetailMeta.text = "$charCount 字 · 约 $minutes 分钟"

            // Both close buttons share this helper to dismiss the same sheet.
            fun dismiss() = sheet.dismiss()

            sheetBinding.btnClose.setOnClickListener { dismiss() }
            sheetBinding.btnCloseAction.setOnClickListener { dismiss() }

            sheetBinding.btnCopy.setOnClickListener {
                val clipboard = ctx.getSystemService(android.content.Context.CLIPBOARD_SERVICE)
                        as android.content.ClipboardManager
                val clipData = android.content.ClipData.newPlainText(
                    "公告",
                    buildString {
                        append(announcement.title)
                        append("\n\n")
                        append(announcement.content)
                        append("\n")
                        if (!announcement.createdAt.isNullOrEmpty()) {
                            append("\n发布于 ${announcement.createdAt}")
                        }
                    }
                )
                // Replaces whatever is on the clipboard, then confirms with a toast.
                clipboard.setPrimaryClip(clipData)
                DialogHelper.toastSuccess(ctx, "已复制公告内容")
            }

            // The content must be set before show, or the sheet opens empty.
            sheet.setContentView(sheetBinding.root)
            sheet.show()

            // Entrance animation for the sheet, then a staggered fade-in of title, date and content
            sheetBinding.root.apply {
                // The sheet starts transparent and 40 px low, then moves into place with a slight
                // overshoot over 280 ms.
                alpha = 0f
                translationY = 40f
                animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(280)
                    .setInterpolator(android.view.animation.OvershootInterpolator(0.6f))
                    .start()
            }

            // Start delays are 120, 190 and 260 ms for title, date and content, so they fade in
            // one after another.
            arrayOf(sheetBinding.tvDetailTitle, sheetBinding.tvDetailDate, sheetBinding.tvDetailContent)
                .forEachIndexed { index, tv ->
                    tv.apply {
                        alpha = 0f
                        translationY = 12f
                        animate()
                            .alpha(1f)
                            .translationY(0f)
                            .setStartDelay((120 + index * 70).toLong())
                            .setDuration(260)
                            .start()
                    }
                }
        }.onFailure { android.util.Log.e("HomeFrag", "showAnnouncementDetail", it) }
    }

    // ========== Guess what you like to use (soft recommendation) ==========

    private fun setupRecommended(apps: List<com.eltetor.zhshop.data.model.App>) {
        val b = binding ?: return
        // Fewer than two apps hides the whole module rather than showing a single card.
        if (apps.size < 2) {
            b.llRecommend?.visibility = View.GONE
            return
        }
        // A new shuffle on every apps emission picks two different list positions, so the
        // recommendations change with each update.
        val picks = apps.shuffled().take(2)
        // The container is cleared before adding, so earlier picks are replaced rather than
        // stacked.
        b.llRecommendApps?.removeAllViews()
        picks.forEach { app ->
            val card = createRecommendCard(app)
            // Each card gets weight 1 on a zero width, so the two cards split the row equally,
            // each with a 12 dp end margin.
            val lp = android.widget.LinearLayout.LayoutParams(
                0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f
            ).apply { marginEnd = dpToPx(12) }
            b.llRecommendApps?.addView(card, lp)
        }
        // Shown only after both cards are added.
        b.llRecommend?.visibility = View.VISIBLE
    }

    /**
     * Builds a recommendation card showing the app's icon, name, description, rating and downloads.
     */
    private fun createRecommendCard(app: com.eltetor.zhshop.data.model.App): View {
        // Unlike dpToPx, dp() below rounds. At density 2.625, dp(20) is (52.5 + 0.5) = 53, while
        // dpToPx(20) is 52.
        val ctx = requireContext()
        val density = resources.displayMetrics.density
        fun dp(v: Int) = (v * density + 0.5f).toInt()

        return com.google.android.material.card.MaterialCardView(ctx).apply {
            radius = dp(20).toFloat()
            cardElevation = 0f
            strokeWidth = dp(1)
            strokeColor = android.graphics.Color.parseColor("#33FFFFFF")
            isClickable = true
            isFocusable = true
            // A diagonal two-colour gradient fills the card, and its corner radius matches the
            // card radius.
            background = android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                intArrayOf(
                    android.graphics.Color.parseColor("#40283048"),
                    android.graphics.Color.parseColor("#301A2040")
                )
            ).apply {
                cornerRadius = dp(20).toFloat()
            }
            setPadding(dp(16), dp(20), dp(16), dp(18))
            // Opens the same detail route as a row in the main list, guarded the same way.
            setOnClickListener {
                runCatching {
                    val action = HomeFragmentDirections
                        .actionHomeFragmentToAppDetailFragment(app.id)
                    findNavController().navigate(action)
                }.onFailure {
                    android.util.Log.e("HomeFrag", "recommend click", it)
                }
            }

            val inner = android.widget.LinearLayout(ctx).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                gravity = android.view.Gravity.CENTER_HORIZONTAL
            }

            // Icon slot: circular translucent backdrop behind the icon
            val iconSlot = android.widget.FrameLayout(ctx).apply {
                // A fixed 56 dp square, centred in the vertical column.
                val slotLp = android.widget.LinearLayout.LayoutParams(
                    dp(56), dp(56)
                ).apply { gravity = android.view.Gravity.CENTER_HORIZONTAL }
                layoutParams = slotLp
            }
            val iconView = ImageView(ctx).apply {
                layoutParams = android.widget.FrameLayout.LayoutParams(dp(56), dp(56)).apply {
                    gravity = android.view.Gravity.CENTER
                }
                scaleType = ImageView.ScaleType.CENTER_CROP
                background = android.graphics.drawable.GradientDrawable().apply {
                    shape = android.graphics.drawable.GradientDrawable.OVAL
                    setColor(android.graphics.Color.parseColor("#1AFFFFFF"))
                    setStroke(dp(1), android.graphics.Color.parseColor("#33FFFFFF"))
                }
                // Clips the image to the outline of its oval background, which matches the circle
                // crop below.
                clipToOutline = true
            }
            // The placeholder shows while loading, and the same system icon shows if the load
            // fails.
            Glide.with(ctx)
                .load(app.iconUrl)
                .placeholder(android.R.drawable.sym_def_app_icon)
                .error(android.R.drawable.sym_def_app_icon)
                .circleCrop()
                .into(iconView)
            iconSlot.addView(iconView)
            inner.addView(iconSlot)

            val nameText = TextView(ctx).apply {
                val params = android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(14) }
                layoutParams = params
                // An empty name shows a fixed fallback label.
                text = app.name.ifEmpty { "未知应用" }
                setTextColor(android.graphics.Color.parseColor("#F0FFFFFF"))
                textSize = 15f
                maxLines = 1
                ellipsize = android.text.TextUtils.TruncateAt.END
                typeface = android.graphics.Typeface.DEFAULT_BOLD
                gravity = android.view.Gravity.CENTER
            }
            inner.addView(nameText)

            // The fallback applies only to null. An empty shortDesc is shown as empty and does not
            // fall through to description.
            val rawDesc = app.shortDesc ?: app.description ?: "暂无描述"
            val descText = TextView(ctx).apply {
                val params = android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(6) }
                layoutParams = params
                text = rawDesc
                setTextColor(android.graphics.Color.parseColor("#99FFFFFF"))
                textSize = 11f
                maxLines = 2
                ellipsize = android.text.TextUtils.TruncateAt.END
                gravity = android.view.Gravity.CENTER
            }
            inner.addView(descText)

            val metaLayout = android.widget.LinearLayout(ctx).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER
                val params = android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(10) }
                layoutParams = params
            }

            val starText = TextView(ctx).apply {
                text = "★"
                setTextColor(android.graphics.Color.parseColor("#FFFFCA28"))
                textSize = 12f
            }
            metaLayout.addView(starText)
            metaLayout.addView(TextView(ctx).apply {
                // The rating is shown with one decimal, so 4.56 becomes "4.6".
                text = "%.1f".format(app.avgRating)
                setTextColor(android.graphics.Color.parseColor("#CCFFCA28"))
                textSize = 11f
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginStart = dp(3) }
            })
            metaLayout.addView(TextView(ctx).apply {
                text = "·"
                setTextColor(android.graphics.Color.parseColor("#66FFFFFF"))
                textSize = 11f
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginStart = dp(6); marginEnd = dp(6) }
            })
            metaLayout.addView(TextView(ctx).apply {
                // Counts of 10000 and above are shown in units of ten thousand with one decimal:
                // 123456 becomes "12.3w". A count of 9999 is shown in full.
                text = if (app.downloadCount >= 10000)
                    "%.1fw 下载".format(app.downloadCount / 10000.0)
                else "${app.downloadCount} 下载"
                setTextColor(android.graphics.Color.parseColor("#80FFFFFF"))
                textSize = 11f
            })
            inner.addView(metaLayout)
            addView(inner)
        }
    }

    private fun resolveAnnouncementType(rawType: String?): Pair<String, Int> {
        // With no context attached, the method returns a fixed label and colour without inspecting
        // the type.
        if (context == null) return "通知" to android.graphics.Color.parseColor("#FFFF6B6B")
        // Lower-casing lets the English keywords match in any case. For example, "Maintenance"
        // matches the maintenance branch.
        val type = rawType.orEmpty().lowercase()
        // The first matching branch wins, so a type such as "urgent update" resolves to the first
        // branch, not the maintenance one.
        return when {
            "重要" in type || "critical" in type || "urgent" in type ->
                "重要" to android.graphics.Color.parseColor("#FFE63946")
            "活动" in type || "event" in type || "activity" in type ->
                "活动" to android.graphics.Color.parseColor("#FFFF8A95")
            "维护" in type || "maintenance" in type || "update" in type ->
                "维护" to android.graphics.Color.parseColor("#FF6B9FFF")
            "公告" in type || "notice" in type || "announce" in type ->
                "公告" to android.graphics.Color.parseColor("#FFFF6B6B")
            // This branch tests the raw value, so a null or empty type gets its own grey label.
            // Any other unmatched type is shown as written, also in grey.
            rawType.isNullOrEmpty() -> "广场快讯" to android.graphics.Color.parseColor("#FFB3B3B3")
            else -> (rawType ?: "通知") to android.graphics.Color.parseColor("#FFB3B3B3")
        }
    }

    override fun onDestroyView() {
        // The carousel is stopped before the view goes away, so no tick is left queued to touch
        // destroyed views.
        stopAdAutoScroll()
        super.onDestroyView()
        // Nulled after super, so any late callback sees a null binding and does nothing.
        _binding = null
    }
}
