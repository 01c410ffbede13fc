/*
 * Drives a RecyclerView home feed whose rows live in one flat list of marker strings,
 * section-title strings and app items. The list is rebuilt in full by submitList or
 * submitPulseData, each ending in notifyDataSetChanged. getItemViewType maps each entry to one of
 * six view types, and the inner view holders read adapter state directly: banners, the
 * announcement, the cached leaderboard entries and the selected leaderboard tab. The banner,
 * leaderboard and announcement setters either rebuild the whole list from the last submitted
 * source or rebind one marker row. Banner auto-scroll is a self-reposting main-thread runnable
 * that the attach, detach and recycle callbacks start and stop, and every user action leaves
 * through the constructor callbacks.
 */
package com.eltetor.zhshop.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.eltetor.zhshop.R
import com.eltetor.zhshop.api.CardStyleManager
import com.eltetor.zhshop.api.ToolbarPrefManager
import com.eltetor.zhshop.model.AppItem
import com.eltetor.zhshop.model.LeaderboardEntry
import com.eltetor.zhshop.model.PulseData
import com.eltetor.zhshop.widget.ExpressiveMotion
import com.eltetor.zhshop.widget.ExpressiveShapeDrawable
import com.eltetor.zhshop.widget.ExpressiveShapeType
import java.util.Locale

/**
 * Every callback except onAppClick defaults to a no-op. showHeader is read only by submitList, and
 * banners can be replaced later through setBanners.
 */
class AppAdapter(
    private val onAppClick: (View, AppItem) -> Unit,
    private val onHeaderClick: () -> Unit = {},
    private val onSearchClick: () -> Unit = {},
    private val onForumClick: () -> Unit = {},
    private val onCategoryClick: () -> Unit = {},
    private val onRejectedAppsClick: () -> Unit = {},
    private val onChatClick: () -> Unit = {},
    private val onLeaderboardClick: (String) -> Unit = {},
    private val onLeaderboardTabChange: (String) -> Unit = {},
    private val onBannerClick: (BannerItem) -> Unit = {},
    private val onUploadClick: () -> Unit = {},
    private val onFavoritesClick: () -> Unit = {},
    private val onNotificationClick: () -> Unit = {},
    private val onSettingsClick: () -> Unit = {},
    private val onCustomizeToolbarClick: () -> Unit = {},
    private val onLogoLongClick: () -> Unit = {},
    private val showHeader: Boolean = true,
    private var banners: List<BannerItem> = BannerItem.DEFAULTS
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Decides whether the leaderboard preview row follows the header; a change shows only once the
    // list is rebuilt.
    private var showLeaderboardSection = true

    fun setShowLeaderboardSection(show: Boolean) {
        // Passing the current value does nothing. Otherwise the last pulse data is used ahead of
        // the plain app list, and with neither the flag is only stored for the next submit.
        if (showLeaderboardSection != show) {
            showLeaderboardSection = show
            // Refresh whole list to maintain positioning and order constraints
            val freshPulse = pulseData
            if (freshPulse != null) {
                submitPulseData(freshPulse)
            } else if (apps.isNotEmpty()) {
                submitList(apps)
            }
        }
    }

    // Last list given to submitList, kept so the banner and leaderboard setters can rebuild the
    // plain feed.
    private var apps: List<AppItem> = emptyList()

    // 多Tab榜单数据
    private val leaderboardDataMap = mutableMapOf<String, List<LeaderboardEntry>>()
    // Tab the leaderboard preview currently shows. The preview's tabs and click handlers and the
    // header's leaderboard tool all share it, and each passes it on when opening the full board.
    private var selectedLeaderboardType = "upload"

    // With showHeader the rows are HEADER, optional BANNER, optional LEADERBOARD_PREVIEW, the
    // apps, then FOOTER; without it only the apps. For example, two apps with banners and the
    // leaderboard on give six rows.
    fun submitList(newApps: List<AppItem>) {
        apps = newApps
        items.clear()
        if (showHeader) {
            items.add("HEADER")
            if (banners.isNotEmpty()) items.add("BANNER")
            if (showLeaderboardSection) items.add("LEADERBOARD_PREVIEW")
        }
        items.addAll(newApps)
        if (showHeader) items.add("FOOTER")
        notifyDataSetChanged()
    }

    // Last pulse snapshot. Once it is set, rebuilds from setBanners or setShowLeaderboardSection
    // use it instead of apps.
    private var pulseData: PulseData? = null
    fun submitPulseData(data: PulseData) {
        pulseData = data
        // Unlike submitList, this adds the header rows and footer whatever showHeader is. Each
        // non-empty group adds a title string followed by its entries, so a null or empty group
        // adds nothing, not even its title.
        items.clear()

        items.add("HEADER")
        if (banners.isNotEmpty()) items.add("BANNER")
        if (showLeaderboardSection) items.add("LEADERBOARD_PREVIEW")

        val recentlyAddedList = data.recentlyAdded ?: emptyList()
        if (recentlyAddedList.isNotEmpty()) {
            items.add("最近更新")
            items.addAll(recentlyAddedList)
        }

        val trendingList = data.trendingThisWeek ?: emptyList()
        if (trendingList.isNotEmpty()) {
            items.add("本周流行")
            items.addAll(trendingList)
        }

        val topDownloadsList = data.topDownloads ?: emptyList()
        if (topDownloadsList.isNotEmpty()) {
            items.add("热门下载")
            items.addAll(topDownloadsList)
        }

        items.add("FOOTER")
        notifyDataSetChanged()
    }

    fun updateLeaderboardData(type: String, entries: List<LeaderboardEntry>) {
        leaderboardDataMap[type] = entries
        // Only the preview row is rebound, and only if it exists. Entries for a tab that is not
        // selected are cached and shown once that tab is picked.
        val idx = items.indexOf("LEADERBOARD_PREVIEW")
        if (idx >= 0) notifyItemChanged(idx)
    }

    private var announcement: String? = null
    fun setAnnouncement(text: String?) {
        announcement = text
        // Rebinds position 0, which holds the header whenever a header row exists; the header's
        // bind hides the announcement view for null.
        notifyItemChanged(0)
    }

    fun setBanners(newBanners: List<BannerItem>) {
        // An empty list is ignored, so the current banners stay and this method never drops the
        // BANNER row.
        if (newBanners.isEmpty()) return
        banners = newBanners
        // Uses the same rebuild order as setShowLeaderboardSection: pulse data first, then a
        // non-empty app list.
        val freshPulse = pulseData
        if (freshPulse != null) {
            submitPulseData(freshPulse)
        } else if (apps.isNotEmpty()) {
            submitList(apps)
        }
    }

    // Flat row model of the four marker strings, other strings as section titles, and app entries.
    // An index here is the adapter position.
    private val items = mutableListOf<Any>()

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ITEM = 1
        private const val TYPE_FOOTER = 2
        private const val TYPE_SECTION_HEADER = 3
        private const val TYPE_BANNER = 4
        private const val TYPE_LEADERBOARD_PREVIEW = 5
        // Width-to-height ratio the banner pager uses until its adapter reports a real one.
        private const val DEFAULT_RATIO = 16f / 9f
        // Delay in milliseconds between automatic banner advances.
        private const val BANNER_INTERVAL = 4000L
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // Markers are tested before the generic String check, so a section title is any string
            // that is not one of the four markers.
            items[position] == "HEADER" -> TYPE_HEADER
            items[position] == "BANNER" -> TYPE_BANNER
            items[position] == "LEADERBOARD_PREVIEW" -> TYPE_LEADERBOARD_PREVIEW
            items[position] == "FOOTER" -> TYPE_FOOTER
            items[position] is String -> TYPE_SECTION_HEADER
            else -> TYPE_ITEM
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_HEADER -> HeaderViewHolder(inflater.inflate(R.layout.item_header, parent, false))
            TYPE_BANNER -> BannerViewHolder(inflater.inflate(R.layout.item_banner, parent, false))
            TYPE_LEADERBOARD_PREVIEW -> LeaderboardPreviewViewHolder(inflater.inflate(R.layout.item_leaderboard_preview, parent, false))
            TYPE_SECTION_HEADER -> SectionHeaderViewHolder(inflater.inflate(R.layout.item_section_header, parent, false))
            TYPE_FOOTER -> FooterViewHolder(inflater.inflate(R.layout.item_footer, parent, false))
            else -> AppViewHolder(inflater.inflate(R.layout.item_app, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Card styling is applied to every row before its own bind, so it is reapplied each time a
        // recycled view is rebound.
        CardStyleManager.apply(holder.itemView)
        // The casts depend on getItemViewType: only strings reach SectionHeaderViewHolder, and
        // only non-string entries reach AppViewHolder.
        when (holder) {
            is AppViewHolder -> holder.bind(items[position] as AppItem)
            is HeaderViewHolder -> holder.bind()
            is BannerViewHolder -> holder.bind()
            is LeaderboardPreviewViewHolder -> holder.bind()
            is FooterViewHolder -> holder.bind()
            is SectionHeaderViewHolder -> holder.bind(items[position] as String)
        }
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        // Auto-scroll runs only while the banner row is attached. Detach and recycle both cancel
        // the pending post so an off-screen holder stops advancing.
        if (holder is BannerViewHolder) holder.startAutoScroll()
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder is BannerViewHolder) holder.stopAutoScroll()
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is BannerViewHolder) holder.stopAutoScroll()
    }

    override fun getItemCount() = items.size

    // Rebinds the header so the toolbar buttons are rebuilt
    fun refreshToolbar(force: Boolean = false) {
        val idx = items.indexOf("HEADER")
        // Returns without notifying when there is no header row, as with showHeader off and only
        // submitList used.
        if (idx < 0) return
        if (force) {
            notifyItemChanged(idx)
            return
        }
        notifyItemChanged(idx)
    }

    // ── Banner ──
    inner class BannerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Holds one ViewPager2 of banners with a dot indicator. It reads the adapter's banners
         * list on each bind and each tick, so a list replaced by setBanners shows after the
         * rebuild rebinds this row.
         */
        private val viewPager: ViewPager2 = view.findViewById(R.id.bannerPager)
        private val dotsContainer: LinearLayout = view.findViewById(R.id.dotsContainer)
        private var pagerAdapter: BannerPagerAdapter? = null
        /**
         * Bound to the main looper, so the runnable updates the pager on the UI thread.
         */
        private val handler = Handler(Looper.getMainLooper())
        private val dots = mutableListOf<View>()
        /**
         * Index of the shown page. Both the page callback and the runnable write it, which keeps
         * manual swipes and auto-advance in step.
         */
        var currentPosition = 0
        private val autoScrollRunnable = object : Runnable {
            override fun run() {
                // Advances one page and wraps: with three banners, position 2 goes to 0. The
                // runnable reposts itself, so one start keeps it cycling until removed; with one
                // banner or none it stops without reposting.
                if (banners.size > 1) {
                    currentPosition = (currentPosition + 1) % banners.size
                    viewPager.setCurrentItem(currentPosition, true)
                    handler.postDelayed(this, BANNER_INTERVAL)
                }
            }
        }

        init {
            // Registered once per holder rather than per bind, so rebinding does not stack
            // callbacks.
            viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    currentPosition = position
                    updateDots(position)
                }
                override fun onPageScrollStateChanged(state: Int) {
                    // Each return to idle, including after a manual swipe, restarts the full
                    // interval, so the pager does not jump soon after the user moved it.
                    if (state == ViewPager2.SCROLL_STATE_IDLE) restartAutoScroll()
                }
            })
        }

        fun bind() {
            // Pending advances are cancelled before the adapter is replaced; a later attach or
            // idle state starts them again.
            stopAutoScroll()
            // Resets to the default ratio first, so a recycled holder does not keep an earlier
            // banner's height.
            updatePagerHeight(DEFAULT_RATIO)
            // The second callback lets the pager adapter report a ratio, which resizes the pager
            // through updatePagerHeight.
            val adapter = BannerPagerAdapter(
                banners,
                { banner -> onBannerClick(banner) },
                { ratio -> updatePagerHeight(ratio) }
            )
            pagerAdapter = adapter
            viewPager.adapter = adapter
            setupDots()
            // Each bind starts on the first page with its dot lit.
            currentPosition = 0
            viewPager.setCurrentItem(0, false)
            updateDots(0)
        }

        private fun updatePagerHeight(ratio: Float) {
            // A zero or negative ratio is ignored, which avoids division by zero and negative
            // heights.
            if (ratio <= 0f) return
            val density = itemView.resources.displayMetrics.density
            val horizontalPadding = 32f * density
            // Width is the screen width minus 32dp, at least 1px. Example: 1080px at density 2.75
            // gives 1080 − 88 = 992px, and 992 / (16/9) gives a height of 558px.
            val width = (itemView.resources.displayMetrics.widthPixels - horizontalPadding)
                .toInt()
                .coerceAtLeast(1)
            val targetHeight = (width / ratio).toInt()
            val lp = viewPager.layoutParams
            // layoutParams is reassigned only when the height changes, so an unchanged height does
            // not request a new layout.
            if (lp.height != targetHeight) {
                lp.height = targetHeight
                viewPager.layoutParams = lp
            }
        }

        private fun setupDots() {
            // Old dots are removed first, so rebinding with fewer banners leaves no extra dots.
            dotsContainer.removeAllViews()
            dots.clear()
            val context = itemView.context
            val density = context.resources.displayMetrics.density
            // Each dot is a 6dp oval with a 4dp end margin. The first starts opaque white and the
            // rest translucent white, matching the first page that bind selects.
            val dotSize = (6 * density).toInt()
            val dotMargin = (4 * density).toInt()

            for (i in banners.indices) {
                val dot = View(context)
                val params = LinearLayout.LayoutParams(dotSize, dotSize)
                params.marginEnd = dotMargin
                dot.layoutParams = params
                val shape = GradientDrawable().apply {
                    this.shape = GradientDrawable.OVAL
                    setColor(if (i == 0) Color.WHITE else Color.parseColor("#55FFFFFF"))
                }
                dot.background = shape
                dotsContainer.addView(dot)
                dots.add(dot)
            }
        }

        fun updateDots(position: Int) {
            for (i in dots.indices) {
                // A dot whose background is not a GradientDrawable is skipped rather than failing
                // the cast. A position outside the dot range leaves every dot translucent.
                val drawable = dots[i].background as? GradientDrawable ?: continue
                drawable.setColor(
                    if (i == position) Color.WHITE else Color.parseColor("#55FFFFFF")
                )
            }
        }

        fun startAutoScroll() {
            // Removing before posting keeps at most one pending advance, however often attach
            // runs.
            handler.removeCallbacks(autoScrollRunnable)
            if (banners.size > 1) {
                handler.postDelayed(autoScrollRunnable, BANNER_INTERVAL)
            }
        }

        fun stopAutoScroll() {
            handler.removeCallbacks(autoScrollRunnable)
        }

        fun restartAutoScroll() {
            // Same steps as startAutoScroll; the page callback calls it whenever scrolling
            // settles.
            handler.removeCallbacks(autoScrollRunnable)
            if (banners.size > 1) {
                handler.postDelayed(autoScrollRunnable, BANNER_INTERVAL)
            }
        }
    }

    // ── Header ──
    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val announcementView: TextView = view.findViewById(R.id.announcementText)
        private val headerTitle: TextView = view.findViewById(R.id.headerTitle)
        private val headerLogo: View = view.findViewById(R.id.headerLogo)
        private val toolbarContainer: LinearLayout = view.findViewById(R.id.toolbarContainer)

        fun bind() {
            val context = itemView.context
            // The title is marked selected, and its focus request is posted so it runs after this
            // bind returns.
            headerTitle.isSelected = true
            headerTitle.post { headerTitle.requestFocus() }
            val text = announcement
            // Null hides the announcement line rather than showing an empty strip.
            if (text != null) {
                announcementView.text = announcement
                announcementView.visibility = View.VISIBLE
            } else {
                announcementView.visibility = View.GONE
            }

            // 长按 Logo
            headerLogo.setOnLongClickListener {
                onLogoLongClick()
                true
            }

            // Clear existing toolbar buttons
            toolbarContainer.removeAllViews()

            // Get active tools
            val activeTools = ToolbarPrefManager.getActiveToolbarItems(context)

            // Setup button styles: 40dp buttons with spacing
            val density = context.resources.displayMetrics.density
            val buttonSizePx = (40 * density).toInt() // 40dp physical size
            val iconSizePx = (22 * density).toInt() // 22dp inner glyph size
            val marginPx = (4 * density).toInt()

            // One 40dp button per active tool, in the order ToolbarPrefManager returns them. Each
            // is a FrameLayout with a centred 22dp icon and a 4dp margin on both sides.
            for (tool in activeTools) {
                val buttonContainer = FrameLayout(context).apply {
                    layoutParams = LinearLayout.LayoutParams(buttonSizePx, buttonSizePx).apply {
                        setMargins(marginPx, 0, marginPx, 0)
                    }
                    background = ContextCompat.getDrawable(context, R.drawable.bg_toolbar_icon_button)
                    isClickable = true
                    isFocusable = true
                    // The tool's name serves as the accessibility label.
                    contentDescription = tool.name
                }

                val iconView = ImageView(context).apply {
                    layoutParams = FrameLayout.LayoutParams(iconSizePx, iconSizePx, android.view.Gravity.CENTER)
                    setImageResource(com.eltetor.zhshop.api.ToolbarPrefManager.getDrawableResId(context, tool.currentIconName))
                    // A tint string that fails to parse falls back to the primary color instead of
                    // breaking the bind.
                    try {
                        setColorFilter(Color.parseColor(tool.tintColorHex))
                    } catch (e: Exception) {
                        setColorFilter(ContextCompat.getColor(context, R.color.primary))
                    }
                }
                buttonContainer.addView(iconView)

                // 按钮点按弹性动画
                ExpressiveMotion.applyExpressiveSpring(buttonContainer, targetScale = 0.92f) {
                    // An unknown tool id falls through to the customization callback, so a stored
                    // id with no case here still responds. The leaderboard tool opens the tab the
                    // preview currently shows.
                    when (tool.id) {
                        "search" -> onSearchClick()
                        "category" -> onCategoryClick()
                        "favorites" -> onFavoritesClick()
                        "forum" -> onForumClick()
                        "rejected" -> onRejectedAppsClick()
                        "leaderboard" -> onLeaderboardClick(selectedLeaderboardType)
                        "upload" -> onUploadClick()
                        "profile" -> onHeaderClick()
                        "notification" -> onNotificationClick()
                        "chat" -> onChatClick()
                        "settings" -> onSettingsClick()
                        else -> onCustomizeToolbarClick()
                    }
                }

                // Long-pressing any tool also opens customization.
                buttonContainer.setOnLongClickListener {
                    onCustomizeToolbarClick()
                    true
                }

                toolbarContainer.addView(buttonContainer)
            }

            // Add the tuning gear to customize tools
            val tuneContainer = FrameLayout(context).apply {
                layoutParams = LinearLayout.LayoutParams(buttonSizePx, buttonSizePx).apply {
                    setMargins(marginPx, 0, marginPx, 0)
                }
                background = ContextCompat.getDrawable(context, R.drawable.bg_header_action)
                isClickable = true
                isFocusable = true
                contentDescription = "自定义工具栏"
            }

            val tuneIconView = ImageView(context).apply {
                layoutParams = FrameLayout.LayoutParams(iconSizePx, iconSizePx, android.view.Gravity.CENTER)
                setImageResource(R.drawable.ic_tune_24)
                setColorFilter(ContextCompat.getColor(context, R.color.primary))
            }
            tuneContainer.addView(tuneIconView)

            // 自定义按钮点按弹性动画
            ExpressiveMotion.applyExpressiveSpring(tuneContainer, targetScale = 0.92f) {
                onCustomizeToolbarClick()
            }
            // Always appended after all tools, so customization can still be reached when no tools
            // are active.
            toolbarContainer.addView(tuneContainer)
        }
    }

    // ── Section Header ──
    inner class SectionHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.sectionTitle)
        fun bind(text: String) { title.text = text }
    }

    // ── App Item ──
    inner class AppViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val icon: ImageView = view.findViewById(R.id.appIcon)
        private val name: TextView = view.findViewById(R.id.appName)
        private val desc: TextView = view.findViewById(R.id.appDesc)
        private val stats: TextView = view.findViewById(R.id.appStats)

        fun bind(app: AppItem) {
            name.text = app.name
            // Takes the first non-blank value among short description, full description, category
            // name, developer name with a prefix, version with a "v" prefix, and zone name. If all
            // are blank, the line is empty.
            desc.text = app.shortDesc?.takeIf { it.isNotBlank() }
                ?: app.description?.takeIf { it.isNotBlank() }
                ?: app.category?.name?.takeIf { it.isNotBlank() }
                ?: app.developer?.username?.takeIf { it.isNotBlank() }?.let { "开发者: $it" }
                ?: app.version?.takeIf { it.isNotBlank() }?.let { "v$it" }
                ?: app.zone?.name?.takeIf { it.isNotBlank() }
                ?: ""

            // Example: 4.36 shows as "4.4 ★", and zero or below shows the no-rating label. A zero
            // download count drops the download part and its separator.
            val ratingText = if (app.avgRating > 0f) "%.1f ★".format(app.avgRating) else "暂无评分"
            val downloadText = if (app.downloadCount > 0) "${formatCount(app.downloadCount)} 下载" else ""
            stats.text = if (downloadText.isNotEmpty()) "$ratingText  ·  $downloadText" else ratingText

            // The app's own icon URL is used before the APK's. The placeholder and error image are
            // both the generic apps icon.
            val iconUrl = app.iconUrl ?: app.apk?.iconUrl
            Glide.with(itemView.context)
                .load(iconUrl)
                .transition(DrawableTransitionOptions.withCrossFade(180))
                .placeholder(R.drawable.ic_apps_24)
                .error(R.drawable.ic_apps_24)
                .into(icon)

            // The listener is set again on every bind, so a recycled row reports the app it now
            // shows.
            itemView.setOnClickListener { onAppClick(itemView, app) }
        }

        /**
         * Example: 12,345 gives "1.2万", 1,500 gives "1.5k" and 999 stays "999". 9,999 gives
         * "10.0k" because it is below the 10,000 threshold before rounding. Formatting uses the
         * default locale's decimal separator.
         */
        private fun formatCount(count: Int): String = when {
            count >= 10_000 -> "%.1f万".format(count / 10_000f)
            count >= 1_000 -> "%.1fk".format(count / 1_000f)
            else -> "$count"
        }
    }

    // ── Leaderboard Preview ──
    inner class LeaderboardPreviewViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Shows the top three entries of the selected tab from leaderboardDataMap. Init sets up
         * badges and click handlers once, and bind only refreshes tab styling and rows.
         */
        private val btnMore: TextView = view.findViewById(R.id.btnMoreLeaderboard)
        private val tabUpload: TextView = view.findViewById(R.id.tabPreviewUpload)
        private val tabSponsor: TextView = view.findViewById(R.id.tabPreviewSponsor)
        private val tabReview: TextView = view.findViewById(R.id.tabPreviewReview)

        private val entriesContainer: View = view.findViewById(R.id.leaderboardEntriesContainer)
        private val emptyView: TextView = view.findViewById(R.id.leaderboardEmpty)
        private val card: View = view.findViewById(R.id.leaderboardCard)

        private val rowRank1: View = view.findViewById(R.id.rowRank1)
        private val rank1Badge: TextView = view.findViewById(R.id.rank1Badge)
        private val rank1Name: TextView = view.findViewById(R.id.rank1Name)
        private val rank1Metric: TextView = view.findViewById(R.id.rank1Metric)

        private val rowRank2: View = view.findViewById(R.id.rowRank2)
        private val rank2Badge: TextView = view.findViewById(R.id.rank2Badge)
        private val rank2Name: TextView = view.findViewById(R.id.rank2Name)
        private val rank2Metric: TextView = view.findViewById(R.id.rank2Metric)

        private val rowRank3: View = view.findViewById(R.id.rowRank3)
        private val rank3Badge: TextView = view.findViewById(R.id.rank3Badge)
        private val rank3Name: TextView = view.findViewById(R.id.rank3Name)
        private val rank3Metric: TextView = view.findViewById(R.id.rank3Metric)

        init {
            // Each of the top three badges gets its own shape. In each one, the first color is the
            // second color's RGB at alpha 0x38, and the last argument is 1.5 times the screen
            // density.
            val density = itemView.resources.displayMetrics.density
            // 设置前三名的 Expressive Shape 徽章
            rank1Badge.background = ExpressiveShapeDrawable(
                ExpressiveShapeType.STAR_4,
                0x38FFD700, // 半透明金色底色
                0xFFFFD700.toInt(),
                density * 1.5f
            )
            rank2Badge.background = ExpressiveShapeDrawable(
                ExpressiveShapeType.SCALLOP,
                0x38C0C0C0,
                0xFFC0C0C0.toInt(),
                density * 1.5f
            )
            rank3Badge.background = ExpressiveShapeDrawable(
                ExpressiveShapeType.CLOVER,
                0x38CD7F32,
                0xFFCD7F32.toInt(),
                density * 1.5f
            )

            // Handlers read selectedLeaderboardType when clicked, so they follow later tab
            // switches without being set again.
            tabUpload.setOnClickListener { switchTab("upload") }
            tabSponsor.setOnClickListener { switchTab("sponsor") }
            tabReview.setOnClickListener { switchTab("review") }
            btnMore.setOnClickListener { onLeaderboardClick(selectedLeaderboardType) }
            card.setOnClickListener { onLeaderboardClick(selectedLeaderboardType) }
            rowRank1.setOnClickListener { onLeaderboardClick(selectedLeaderboardType) }
            rowRank2.setOnClickListener { onLeaderboardClick(selectedLeaderboardType) }
            rowRank3.setOnClickListener { onLeaderboardClick(selectedLeaderboardType) }
        }

        fun bind() {
            updateTabsUi()
            updateEntriesUi()
        }

        private fun switchTab(type: String) {
            // Tapping the tab already shown does nothing, so it neither reanimates nor requests
            // data.
            if (selectedLeaderboardType == type) return
            selectedLeaderboardType = type
            // The UI updates before any load starts, so a tab with no data shows the loading
            // message at once.
            updateTabsUi()
            updateEntriesUi()
            // Data is requested only when the tab has no entry at all. A cached empty list counts
            // as loaded and is not fetched again, and the reply is expected through
            // updateLeaderboardData.
            if (!leaderboardDataMap.containsKey(type)) {
                onLeaderboardTabChange(type)
            }
        }

        private fun updateTabsUi() {
            val bgSelected = R.drawable.bg_tab_selected
            val bgUnselected = R.drawable.bg_tab_unselected
            val textSelected = itemView.context.getColor(R.color.black)
            val textUnselected = itemView.context.getColor(R.color.text_secondary)

            // These type keys must match the ones switchTab and formatMetric use.
            val tabs = listOf(
                tabUpload to "upload",
                tabSponsor to "sponsor",
                tabReview to "review"
            )

            // Stays null when the selected type matches none of the three tabs; then no tab is
            // highlighted and the animation is skipped.
            var selectedTab: View? = null
            val unselectedTabs = mutableListOf<View>()

            for ((tabView, typeKey) in tabs) {
                val isSelected = typeKey == selectedLeaderboardType
                if (isSelected) {
                    tabView.setBackgroundResource(bgSelected)
                    tabView.setTextColor(textSelected)
                    tabView.setTypeface(null, android.graphics.Typeface.BOLD)
                    selectedTab = tabView
                } else {
                    tabView.setBackgroundResource(bgUnselected)
                    tabView.setTextColor(textUnselected)
                    tabView.setTypeface(null, android.graphics.Typeface.NORMAL)
                    unselectedTabs.add(tabView)
                }
            }

            // 播放标签切换动画
            if (selectedTab != null) {
                ExpressiveMotion.animateSelectorSelection(selectedTab, unselectedTabs)
            }
        }

        private fun updateEntriesUi() {
            val rawEntries = leaderboardDataMap[selectedLeaderboardType]
            // Null means not yet loaded and shows a loading message, while an empty list says
            // nobody is ranked. Both hide the rows container.
            if (rawEntries == null) {
                emptyView.visibility = View.VISIBLE
                emptyView.text = "榜单数据加载中..."
                entriesContainer.visibility = View.GONE
                return
            }

            if (rawEntries.isEmpty()) {
                emptyView.visibility = View.VISIBLE
                emptyView.text = "暂无上榜用户"
                entriesContainer.visibility = View.GONE
                return
            }

            // From here the list has at least one entry. Only the first three are shown, and rows
            // 2 and 3 are hidden when the list is shorter.
            emptyView.visibility = View.GONE
            entriesContainer.visibility = View.VISIBLE

            // Bind Rank 1
            if (rawEntries.isNotEmpty()) {
                val entry1 = rawEntries[0]
                rowRank1.visibility = View.VISIBLE
                rank1Name.text = entry1.username
                rank1Metric.text = formatMetric(entry1.metric, selectedLeaderboardType)
            } else {
                rowRank1.visibility = View.GONE
            }

            // Bind Rank 2
            if (rawEntries.size >= 2) {
                val entry2 = rawEntries[1]
                rowRank2.visibility = View.VISIBLE
                rank2Name.text = entry2.username
                rank2Metric.text = formatMetric(entry2.metric, selectedLeaderboardType)
            } else {
                rowRank2.visibility = View.GONE
            }

            // Bind Rank 3
            if (rawEntries.size >= 3) {
                val entry3 = rawEntries[2]
                rowRank3.visibility = View.VISIBLE
                rank3Name.text = entry3.username
                rank3Metric.text = formatMetric(entry3.metric, selectedLeaderboardType)
            } else {
                rowRank3.visibility = View.GONE
            }
        }

        /**
         * Counts are truncated by toInt, so 3.9 uploads shows as 3. Sponsor amounts show decimals
         * only when they are fractional: 12.0 gives "12 元" and 12.5 gives "12.50 元". Unknown types
         * get a generic unit.
         */
        private fun formatMetric(metric: Double, type: String): String {
            return when (type) {
                "upload" -> "${metric.toInt()} 款"
                "sponsor" -> {
                    if (metric % 1.0 == 0.0) "${metric.toInt()} 元" else "%.2f 元".format(Locale.getDefault(), metric)
                }
                "review" -> "${metric.toInt()} 次"
                else -> "${metric.toInt()} 个"
            }
        }
    }

    // ── Footer ──
    inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val versionText: TextView = view.findViewById(R.id.versionText)
        fun bind() {
            // Any failure while reading package info leaves just the app name. The long version
            // code is narrowed to Int for display.
            val ver = runCatching {
                val pInfo = itemView.context.packageManager
                    .getPackageInfo(itemView.context.packageName, 0)
                "zhshop v${pInfo.versionName} (${pInfo.longVersionCode.toInt()})"
            }.getOrDefault("zhshop")
            versionText.text = ver
        }
    }
}
