/*
 * Renders an app detail screen as one vertical RecyclerView whose rows come from a DetailRow list,
 * with one view type and holder per row kind. Callers replace the whole list through submitRows,
 * then push small header changes (liked state, download button, compatibility warning) through
 * notifyItemChanged payloads, which the payload overload of onBindViewHolder routes to
 * HeaderViewHolder methods without a full rebind. The header, developer card, tech spec rows and
 * version entries forward clicks to the constructor callbacks, so the adapter itself never acts on
 * them. Lists inside rows (screenshots, tech specs, permissions) are rebuilt as plain views on
 * each bind. Versions use a nested adapter instead. Most bind code runs inside runCatching, so a
 * failure leaves that row partly drawn rather than crashing.
 */
package com.eltetor.zhshop.ui

import android.animation.ValueAnimator
import android.content.Intent
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.eltetor.zhshop.FullscreenScreenshotActivity
import com.eltetor.zhshop.R
import com.eltetor.zhshop.api.CardStyleManager
import com.eltetor.zhshop.model.AppVersion
import com.eltetor.zhshop.util.PermissionHelper
import com.eltetor.zhshop.widget.ExpressiveMotion

/**
 * Every callback except onDownloadClick and onLikeClick defaults to a no-op, so a caller can omit
 * them and the matching taps do nothing.
 */
class DetailAdapter(
    private val onDownloadClick: () -> Unit,
    private val onLikeClick: () -> Unit,
    private val onReportClick: () -> Unit = {},
    private val onVersionClick: (AppVersion) -> Unit = {},
    private val onDeveloperClick: (userId: String, nickname: String) -> Unit = { _, _ -> },
    private val onSpecAction: (SpecItem) -> Unit = {}
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // View type ids for getItemViewType. Description, Changelog and MoreInfo share one layout but
    // keep separate ids because SectionViewHolder fixes its title once, at creation, from the id
    // chosen in onCreateViewHolder.
    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_SCREENSHOTS = 1
        private const val TYPE_DESCRIPTION = 2
        private const val TYPE_CHANGELOG = 3
        private const val TYPE_TECH_SPECS = 4
        private const val TYPE_PERMISSIONS = 5
        private const val TYPE_DEVELOPER = 6
        private const val TYPE_MORE_INFO = 7
        private const val TYPE_VERSIONS = 8
    }

    // Current rows in display order. Positions in this list are adapter positions, and the update
    // helpers below find the header by scanning it.
    private var rows: List<DetailRow> = emptyList()

    // Replaces every row and redraws the whole list with no item diffing, so every visible holder
    // is bound again from scratch.
    fun submitRows(newRows: List<DetailRow>) {
        rows = newRows
        notifyDataSetChanged()
    }

    // Unlike the other header updates, this one also stores the new liked flag in a copied Header
    // row, so a later full bind shows the same state. The Boolean payload reaches
    // HeaderViewHolder.updateLikeButton through the payload overload.
    fun updateHeaderLiked(isLiked: Boolean) {
        val index = rows.indexOfFirst { it is DetailRow.Header }
        if (index >= 0) {
            val current = rows[index] as DetailRow.Header
            val mutable = rows.toMutableList()
            mutable[index] = current.copy(isLiked = isLiked)
            rows = mutable
            notifyItemChanged(index, isLiked)
        }
    }

    // Sends a (String, Boolean) payload only. Nothing is stored in rows, so the new text and
    // enabled state live only in the bound views. If the list has no Header row, the call does
    // nothing.
    fun updateHeaderDownloadButton(buttonText: String, isEnabled: Boolean) {
        val index = rows.indexOfFirst { it is DetailRow.Header }
        if (index >= 0) {
            notifyItemChanged(index, buttonText to isEnabled)
        }
    }

    /** 原地更新兼容性警告栏，带动画 */
    fun updateCompatWarning(message: String?) {
        // A null message becomes an empty string. The payload overload then treats a blank text as
        // a request to hide the bar.
        val index = rows.indexOfFirst { it is DetailRow.Header }
        if (index >= 0) {
            notifyItemChanged(index, "compat_warning" to (message ?: ""))
        }
    }

    // The when has no else, so adding a DetailRow subtype needs a branch here, a holder in
    // onCreateViewHolder and a bind case in onBindViewHolder.
    override fun getItemViewType(position: Int): Int {
        return when (rows[position]) {
            is DetailRow.Header -> TYPE_HEADER
            is DetailRow.Screenshots -> TYPE_SCREENSHOTS
            is DetailRow.Description -> TYPE_DESCRIPTION
            is DetailRow.Changelog -> TYPE_CHANGELOG
            is DetailRow.TechSpecs -> TYPE_TECH_SPECS
            is DetailRow.Permissions -> TYPE_PERMISSIONS
            is DetailRow.DeveloperCard -> TYPE_DEVELOPER
            is DetailRow.MoreInfo -> TYPE_MORE_INFO
            is DetailRow.Versions -> TYPE_VERSIONS
        }
    }

    // Each view type is inflated with attachToRoot false, as RecyclerView requires. Holders that
    // need callbacks receive them here from the adapter's constructor.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_HEADER -> HeaderViewHolder(inflater.inflate(R.layout.item_detail_header, parent, false))
            TYPE_SCREENSHOTS -> ScreenshotsViewHolder(inflater.inflate(R.layout.item_detail_screenshots, parent, false))
            TYPE_DESCRIPTION -> SectionViewHolder(inflater.inflate(R.layout.item_detail_section, parent, false), R.string.detail_section_desc)
            TYPE_CHANGELOG -> SectionViewHolder(inflater.inflate(R.layout.item_detail_section, parent, false), R.string.detail_section_changelog)
            TYPE_TECH_SPECS -> TechSpecsViewHolder(inflater.inflate(R.layout.item_detail_tech_specs, parent, false), onSpecAction)
            TYPE_PERMISSIONS -> PermissionsViewHolder(inflater.inflate(R.layout.item_detail_permissions, parent, false))
            TYPE_DEVELOPER -> DeveloperCardViewHolder(inflater.inflate(R.layout.item_detail_developer, parent, false), onDeveloperClick)
            TYPE_MORE_INFO -> SectionViewHolder(inflater.inflate(R.layout.item_detail_section, parent, false), R.string.detail_section_moreinfo)
            TYPE_VERSIONS -> VersionsViewHolder(inflater.inflate(R.layout.item_detail_versions, parent, false), onVersionClick)
            else -> throw IllegalStateException("Unknown viewType $viewType")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // This call runs before and outside runCatching, so an exception from it is not swallowed
        // like those in the bind code.
        CardStyleManager.apply(holder.itemView)
        // Any exception thrown while binding is caught and dropped, which can leave the row
        // showing whatever the reused holder held before.
        runCatching {
            // The range check guards against a position that is outside rows, as can happen if
            // rows changed before this bind ran.
            if (position in rows.indices) {
                // Each branch uses a safe cast. If the holder type does not match the row, the
                // bind is skipped silently instead of throwing ClassCastException.
                when (val row = rows[position]) {
                    is DetailRow.Header -> {
                        (holder as? HeaderViewHolder)?.bind(row)
                    }
                    is DetailRow.Screenshots -> {
                        (holder as? ScreenshotsViewHolder)?.bind(row)
                    }
                    is DetailRow.Description -> {
                        (holder as? SectionViewHolder)?.bind(row.text, row.shortDesc, null, null, null)
                    }
                    is DetailRow.Changelog -> {
                        (holder as? SectionViewHolder)?.bind(row.text)
                    }
                    is DetailRow.TechSpecs -> {
                        (holder as? TechSpecsViewHolder)?.bind(row)
                    }
                    is DetailRow.Permissions -> {
                        (holder as? PermissionsViewHolder)?.bind(row)
                    }
                    is DetailRow.DeveloperCard -> {
                        (holder as? DeveloperCardViewHolder)?.bind(row)
                    }
                    is DetailRow.MoreInfo -> {
                        (holder as? SectionViewHolder)?.bind(
                            row.text, null, row.developerId, row.developerName, row.developerAvatar
                        )
                    }
                    is DetailRow.Versions -> {
                        (holder as? VersionsViewHolder)?.bind(row.versions)
                    }
                }
            }
        }
    }

    // Payload binds handle only the header row. Any other holder, or an empty payload list, falls
    // through to the full bind. Three payload shapes exist. One is ("compat_warning", message) from
    // updateCompatWarning. Another is (buttonText, isEnabled) from updateHeaderDownloadButton.
    // The third is a Boolean liked state from updateHeaderLiked.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // Exceptions from payload handling are swallowed in the same way as in the full bind.
        runCatching {
            // Each payload in the list is applied in order. RecyclerView can merge several
            // notifyItemChanged calls, so one bind may carry a liked flag, a button update and a
            // warning together.
            if (payloads.isNotEmpty() && holder is HeaderViewHolder) {
                for (payload in payloads) {
                    when (payload) {
                        is Boolean -> holder.updateLikeButton(payload)
                        is Pair<*, *> -> {
                            // The fixed first element tells the warning payload apart from a
                            // download button payload, which is also a Pair.
                            if (payload.first == "compat_warning") {
                                val text = payload.second as? String ?: ""
                                if (text.isBlank()) holder.hideCompatWarning()
                                else holder.showCompatWarning(text)
                            } else {
                                // Both parts must have the right types. A Pair that is not a
                                // warning and does not hold (String, Boolean) is ignored.
                                val text = payload.first as? String
                                val enabled = payload.second as? Boolean
                                if (text != null && enabled != null) holder.updateDownloadButton(text, enabled)
                            }
                        }
                    }
                }
            } else {
                // The base implementation forwards to the two-argument onBindViewHolder, giving a
                // full bind.
                super.onBindViewHolder(holder, position, payloads)
            }
        }
    }

    // Zero rows gives an empty list. The header update helpers then find no index and do nothing.
    override fun getItemCount(): Int = rows.size

    // Views are looked up once per holder. The holder is reused for any Header row, so bind must
    // reset every piece of state a payload can change, except the compat warning bar, which only
    // the payload methods touch.
    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val iconView: ImageView = view.findViewById(R.id.detailIcon)
        private val nameView: android.widget.TextView = view.findViewById(R.id.detailName)
        private val statsView: android.widget.TextView = view.findViewById(R.id.detailStats)
        private val downloadButton: android.widget.Button = view.findViewById(R.id.downloadButton)
        private val likeButton: android.widget.ImageButton = view.findViewById(R.id.likeButton)
        private val reportButton: android.widget.ImageButton = view.findViewById(R.id.reportButton)
        private val compatWarningBar: View = view.findViewById(R.id.compatWarningBar)
        private val compatWarningText: android.widget.TextView = view.findViewById(R.id.compatWarningText)

        /**
         * The compat warning bar is not touched here, so a warning shown through a payload stays
         * after a full rebind of the same holder.
         */
        fun bind(row: DetailRow.Header) {
            runCatching {
                nameView.text = row.name
                statsView.text = row.stats

                // A null or empty icon URL shows the default app icon directly without starting a
                // Glide request. The same drawable is also the placeholder and error image.
                if (!row.iconUrl.isNullOrEmpty()) {
                    Glide.with(itemView.context)
                        .load(row.iconUrl)
                        .transition(DrawableTransitionOptions.withCrossFade(180))
                        .placeholder(R.drawable.ic_apps_24)
                        .error(R.drawable.ic_apps_24)
                        .into(iconView)
                } else {
                    iconView.setImageResource(R.drawable.ic_apps_24)
                }

                // This resets the enabled state, because a reused holder may still hold a disabled
                // button from an earlier updateDownloadButton payload.
                downloadButton.isEnabled = true

                // 基本状态设置
                downloadButton.text = if (row.packageUrl != null) {
                    // The label depends only on whether packageUrl is non-null. The click is
                    // forwarded to onDownloadClick either way.
                    itemView.context.getString(R.string.detail_download_install)
                } else {
                    itemView.context.getString(R.string.detail_no_package)
                }
                // The click handlers are passed as lambdas that call the adapter's callbacks, so
                // ExpressiveMotion never sees which row is bound.
                ExpressiveMotion.applyExpressiveSpring(downloadButton, 0.95f) { onDownloadClick() }
                updateLikeButton(row.isLiked)
                ExpressiveMotion.applyExpressiveSpring(likeButton, 0.88f) { onLikeClick() }
                ExpressiveMotion.applyExpressiveSpring(reportButton, 0.88f) { onReportClick() }
            }
        }

        /**
         * Called from both bind and the Boolean payload. It swaps between the filled and outline
         * icons and sets a matching tint.
         */
        fun updateLikeButton(isLiked: Boolean) {
            runCatching {
                if (isLiked) {
                    likeButton.setImageResource(R.drawable.ic_star_fill_24)
                    likeButton.setColorFilter(android.graphics.Color.parseColor("#00E5FF"))
                } else {
                    likeButton.setImageResource(R.drawable.ic_star_outline_24)
                    likeButton.setColorFilter(android.graphics.Color.WHITE)
                }
            }
        }

        /**
         * Reached only from the (String, Boolean) payload. The next full bind sets the text back
         * from packageUrl and enables the button.
         */
        fun updateDownloadButton(text: String, isEnabled: Boolean) {
            runCatching {
                downloadButton.text = text
                downloadButton.isEnabled = isEnabled
            }
        }

        /**
         * 兼容性警告展示：带高度展开动画
         */
        fun showCompatWarning(message: String) {
            // The bar starts fully transparent but VISIBLE, so layout can measure its natural
            // height before any animation starts.
            runCatching {
                compatWarningText.text = message
                compatWarningBar.alpha = 0f
                compatWarningBar.visibility = View.VISIBLE

                // 使用 post 确保获取到测量后的高度
                compatWarningBar.post {
                    // 从 1 到测量高度的平滑动画
                    val targetHeight = compatWarningBar.height
                    // A height of zero or less means the bar has not been laid out, for example
                    // while detached. It is then simply made opaque and is not animated.
                    if (targetHeight <= 0) {
                        compatWarningBar.alpha = 1f
                        return@post
                    }

                    // Height 1 is the starting value of the grow animation below. The view's
                    // height stays fixed in pixels from here on, until hideCompatWarning restores
                    // WRAP_CONTENT.
                    compatWarningBar.layoutParams.height = 1
                    compatWarningBar.requestLayout()

                    // The fade and the height animation both last 300 ms, so the bar becomes
                    // opaque as it reaches its full height.
                    compatWarningBar.animate().alpha(1f).setDuration(300).start()

                    // Each frame writes the animated height into layoutParams and requests layout.
                    // After the animation the bar keeps the measured targetHeight in pixels.
                    ValueAnimator.ofInt(1, targetHeight).apply {
                        duration = 300
                        interpolator = android.view.animation.DecelerateInterpolator()
                        addUpdateListener { anim ->
                            compatWarningBar.layoutParams.height = anim.animatedValue as Int
                            compatWarningBar.requestLayout()
                        }
                        start()
                    }
                }
            }
        }

        /**
         * Setting WRAP_CONTENT again undoes the fixed pixel height left by showCompatWarning, so
         * the next show measures the new message's natural height.
         */
        fun hideCompatWarning() {
            runCatching {
                compatWarningBar.visibility = View.GONE
                compatWarningBar.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
    }

    // The strip of screenshots is rebuilt from code on each bind. The container is a plain
    // LinearLayout, so the holder keeps no views between binds.
    inner class ScreenshotsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val screenshotContainer: LinearLayout = view.findViewById(R.id.screenshotContainer)

        fun bind(row: DetailRow.Screenshots) {
            runCatching {
                // Clearing first keeps a reused holder from keeping images from an earlier row.
                screenshotContainer.removeAllViews()

                val urls = row.urls
                // A null or empty list hides the whole row. The else path sets VISIBLE again,
                // because a reused holder may have been hidden before.
                if (urls.isNullOrEmpty()) {
                    itemView.visibility = View.GONE
                    return@runCatching
                }

                itemView.visibility = View.VISIBLE

                val context = itemView.context
                val density = itemView.resources.displayMetrics.density
                // Sizes are in dp converted to pixels. At density 2.0 each image is 240 px wide
                // with a 16 px right margin, and the same 16 px is used as the corner radius
                // below.
                val spacingPx = (8 * density).toInt()
                val imageWidthPx = (120 * density).toInt()

                for (url in urls) {
                    // Null or empty entries are skipped, so the strip may show fewer images than
                    // the list has entries.
                    if (url.isNullOrEmpty()) continue

                    val imageView = ImageView(context).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            imageWidthPx,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        ).apply {
                            setMargins(0, 0, spacingPx, 0)
                        }
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        setBackgroundColor(android.graphics.Color.parseColor("#33FFFFFF"))
                        contentDescription = null
                        // Each click opens the fullscreen activity with this image's URL under the
                        // "EXTRA_IMAGE_URL" extra. A failure to start it is swallowed.
                        setOnClickListener {
                            runCatching {
                                val intent = Intent(itemView.context, FullscreenScreenshotActivity::class.java)
                                intent.putExtra("EXTRA_IMAGE_URL", url)
                                itemView.context.startActivity(intent)
                            }
                        }
                    }
                    screenshotContainer.addView(imageView)

                    // Images load after the view is added, with a 30 second timeout. Both original
                    // and transformed images are cached on disk, and the gallery icon stands in
                    // while loading or after an error.
                    Glide.with(context)
                        .load(url)
                        .transform(RoundedCorners(spacingPx))
                        .transition(DrawableTransitionOptions.withCrossFade(180))
                        .timeout(30000)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.ic_gallery_24)
                        .error(R.drawable.ic_gallery_24)
                        .into(imageView)
                }
            }
        }
    }

    // Shared by the Description, Changelog and MoreInfo rows. Only the title resource passed in at
    // creation tells them apart.
    inner class SectionViewHolder(view: View, titleRes: Int) : RecyclerView.ViewHolder(view) {
        private val titleView: android.widget.TextView = view.findViewById(R.id.sectionTitle)
        private val contentView: android.widget.TextView = view.findViewById(R.id.sectionContent)

        /**
         * The title is set once here and never in bind, because a holder only ever serves the one
         * view type it was created for.
         */
        init {
            runCatching {
                titleView.setText(titleRes)
            }
        }

        /**
         * Only text and shortDesc affect the display. The developer parameters do not change what
         * is drawn.
         */
        fun bind(
            text: String,
            shortDesc: String? = null,
            developerId: String? = null,
            developerName: String? = null,
            developerAvatar: String? = null
        ) {
            runCatching {
                // The short description is put above the text only if it is non-blank and differs
                // from the text. For shortDesc "A" and text "B", the content becomes "💡 A", a
                // blank line, then "B".
                if (!shortDesc.isNullOrBlank() && shortDesc != text) {
                    contentView.text = "💡 $shortDesc\n\n$text"
                } else {
                    contentView.text = text
                }
                // On every bind the content view is made non-clickable and any click listener is
                // cleared.
                contentView.setOnClickListener(null)
                contentView.isClickable = false
                contentView.isFocusable = false
            }
        }
    }

    // The callback is passed in from the adapter and called with the tapped SpecItem. Each row is
    // built in code on every bind.
    inner class TechSpecsViewHolder(view: View, private val onSpecAction: (SpecItem) -> Unit) : RecyclerView.ViewHolder(view) {
        private val container: LinearLayout = view.findViewById(R.id.techSpecsContainer)

        fun bind(row: DetailRow.TechSpecs) {
            runCatching {
                // The old spec rows are removed before the empty check, so a reused holder that
                // becomes hidden holds no stale rows.
                container.removeAllViews()

                val context = itemView.context
                val density = context.resources.displayMetrics.density

                // An empty spec list hides the row. The next non-empty bind makes it VISIBLE
                // again.
                if (row.items.isEmpty()) {
                    itemView.visibility = View.GONE
                    return@runCatching
                }

                itemView.visibility = View.VISIBLE

                // Every row but the first gets an 8 dp top margin, so the spacing appears only
                // between rows.
                row.items.forEachIndexed { index, spec ->
                    val specRow = LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        // Rows fill the width with wrapped height. The label keeps a fixed 80 dp
                        // column and the value takes the rest through its weight of 1.
                        layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply {
                            if (index > 0) {
                                topMargin = (8 * density).toInt()
                            }
                        }

                        // Only specs whose actionType is not NONE get the badge background,
                        // padding, a click handler and the trailing icon. Rows with NONE cannot be
                        // clicked.
                        if (spec.actionType != SpecAction.NONE) {
                            setBackgroundResource(R.drawable.bg_stat_badge_cyan)
                            val hp = (8 * density).toInt()
                            val vp = (6 * density).toInt()
                            setPadding(hp, vp, hp, vp)
                            isClickable = true
                            isFocusable = true
                            setOnClickListener { onSpecAction(spec) }
                        }
                    }

                    // The label width is fixed, so values line up in one column whatever the label
                    // length.
                    val labelView = android.widget.TextView(context).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            (80 * density).toInt(),
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        text = spec.label
                        setTextColor(android.graphics.Color.parseColor("#B0BEC5"))
                        textSize = 10.5f
                    }

                    // Width 0 with weight 1 makes the value take all the space left after the
                    // label and any action icon.
                    val valueView = android.widget.TextView(context).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1f
                        )
                        text = spec.value
                        setTextColor(android.graphics.Color.WHITE)
                        textSize = 11.5f
                        // Actionable values are drawn in the action colour instead of white,
                        // matching their icon.
                        if (spec.actionType != SpecAction.NONE) {
                            setTextColor(android.graphics.Color.parseColor("#00E5FF"))
                        }
                    }

                    specRow.addView(labelView)
                    specRow.addView(valueView)

                    // This repeats the NONE check from the row setup, so an icon appears only on
                    // rows that also have a click handler.
                    if (spec.actionType != SpecAction.NONE) {
                        val actionIcon = android.widget.TextView(context).apply {
                            layoutParams = LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                            // Each action type maps to its own glyph. Any other value gets an
                            // empty string but still adds an empty view.
                            text = when (spec.actionType) {
                                SpecAction.COPY -> "📋"
                                SpecAction.OPEN_URL -> "🔗"
                                SpecAction.SEND_EMAIL -> "✉️"
                                SpecAction.OPEN_USER -> "›"
                                else -> ""
                            }
                            textSize = 10f
                            setTextColor(android.graphics.Color.parseColor("#00E5FF"))
                        }
                        specRow.addView(actionIcon)
                    }

                    container.addView(specRow)
                }
            }
        }
    }

    // Permission cards are built in code. When there are more than three, a toggle expands or
    // collapses the list in place, without going through the adapter.
    inner class PermissionsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The expanded flag belongs to the holder, not the row, so a recycled holder keeps its
         * last expanded state when bound to a new Permissions row.
         */
        private var isExpanded = false
        private val titleView: android.widget.TextView = view.findViewById(R.id.permissionsTitle)
        private val countBadge: android.widget.TextView = view.findViewById(R.id.permissionsCountBadge)
        private val container: LinearLayout = view.findViewById(R.id.permissionsContainer)
        private val expandToggle: android.widget.TextView = view.findViewById(R.id.permissionsExpandToggle)

        /**
         * An empty permission list hides the row. Otherwise the title and count badge are set from
         * the size of the list.
         */
        fun bind(row: DetailRow.Permissions) {
            runCatching {
                val permissions = row.permissions
                if (permissions.isEmpty()) {
                    itemView.visibility = View.GONE
                    return@runCatching
                }

                itemView.visibility = View.VISIBLE
                titleView.text = "所需系统权限"
                countBadge.text = "${permissions.size} 项权限"

                renderPermissions(permissions)

                // The toggle shows only when there are more than three permissions. With five
                // permissions, collapsed, three cards show and the toggle text names all five.
                if (permissions.size > 3) {
                    expandToggle.visibility = View.VISIBLE
                    expandToggle.text = if (isExpanded) "收起权限 ▴" else "查看全部 ${permissions.size} 项权限 ▾"
                    // The listener captures this bind's permissions. Each tap flips the flag,
                    // relabels the toggle and redraws the cards from that list.
                    expandToggle.setOnClickListener {
                        isExpanded = !isExpanded
                        expandToggle.text = if (isExpanded) "收起权限 ▴" else "查看全部 ${permissions.size} 项权限 ▾"
                        renderPermissions(permissions)
                    }
                } else {
                    expandToggle.visibility = View.GONE
                }
            }
        }

        /**
         * The cards are rebuilt from scratch each time. This runs from bind and from toggle taps,
         * and reads isExpanded to choose how many to show.
         */
        private fun renderPermissions(perms: List<PermissionHelper.PermissionItem>) {
            container.removeAllViews()
            val context = itemView.context
            val density = context.resources.displayMetrics.density

            // When collapsed with more than three items, only the first three show. Otherwise
            // every item shows, which also covers lists of three or fewer.
            val itemsToShow = if (!isExpanded && perms.size > 3) perms.take(3) else perms

            // Each card stacks three rows: a header with a colour block, label and badge; the
            // description; and the full permission name.
            itemsToShow.forEachIndexed { index, perm ->
                // 为每个权限创建一块卡片布局
                val card = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        // Cards after the first get an 8 dp top margin, so the spacing appears
                        // only between cards.
                        if (index > 0) topMargin = (8 * density).toInt()
                    }
                    setBackgroundResource(R.drawable.bg_stat_badge_cyan)
                    val pad = (8 * density).toInt()
                    val padV = (6 * density).toInt()
                    setPadding(pad, padV, pad, padV)
                }

                // 第一行：权限名称加色块标签
                val header = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                }

                // A 6 dp square before the label. Its colour, like the badge text and colour,
                // depends only on isDangerous.
                val colorBlock = View(context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        (6 * density).toInt(),
                        (6 * density).toInt()
                    ).apply {
                        marginEnd = (6 * density).toInt()
                    }
                    setBackgroundColor(if (perm.isDangerous) android.graphics.Color.parseColor("#FF5252") else android.graphics.Color.parseColor("#00E5FF"))
                }

                // Width 0 with weight 1 lets the bold label take the space between the colour
                // block and the status badge.
                val labelView = android.widget.TextView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f
                    )
                    text = perm.label
                    setTextColor(android.graphics.Color.WHITE)
                    textSize = 11.5f
                    setTypeface(typeface, android.graphics.Typeface.BOLD)
                }

                // The badge has no explicit layout params, so it takes the LinearLayout default of
                // wrapped size at the end of the header.
                val statusBadge = android.widget.TextView(context).apply {
                    text = if (perm.isDangerous) "敏感权限" else "基础权限"
                    setTextColor(if (perm.isDangerous) android.graphics.Color.parseColor("#FF5252") else android.graphics.Color.parseColor("#00E5FF"))
                    textSize = 9f
                }

                header.addView(colorBlock)
                header.addView(labelView)
                header.addView(statusBadge)

                // 第二行：细节文字描述
                val descView = android.widget.TextView(context).apply {
                    // A 3 dp gap sits below the header row.
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = (3 * density).toInt()
                    }
                    text = perm.description
                    setTextColor(android.graphics.Color.parseColor("#CCFFFFFF"))
                    textSize = 10.5f
                }

                // 第三行：权限全名
                val fullNameView = android.widget.TextView(context).apply {
                    // A 2 dp gap sits below the description.
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = (2 * density).toInt()
                    }
                    text = perm.permission // 展示全路径如 android.permission.INTERNET
                    setTextColor(android.graphics.Color.parseColor("#66FFFFFF"))
                    textSize = 8.5f
                    // Long permission names stay on one line and are cut in the middle, keeping
                    // both ends visible.
                    ellipsize = android.text.TextUtils.TruncateAt.MIDDLE
                    setSingleLine(true)
                }

                card.addView(header)
                card.addView(descView)
                card.addView(fullNameView)

                container.addView(card)
            }
        }
    }

    // Hosts a nested vertical RecyclerView of versions. Version clicks go to the adapter's
    // onVersionClick through VersionInnerAdapter.
    inner class VersionsViewHolder(view: View, private val onVersionClick: (AppVersion) -> Unit) : RecyclerView.ViewHolder(view) {
        private val titleView: android.widget.TextView = view.findViewById(R.id.sectionTitle)
        private val versionsRecycler: RecyclerView = view.findViewById(R.id.versionsRecycler)
        /**
         * Each holder owns its own inner adapter, created once, so rebinding only swaps the
         * adapter's list.
         */
        private val innerAdapter = VersionInnerAdapter(onVersionClick)

        /**
         * The title, layout manager and adapter are set once per holder. A holder is never rebound
         * to another view type.
         */
        init {
            runCatching {
                titleView.setText(R.string.detail_section_versions)
                versionsRecycler.layoutManager = LinearLayoutManager(itemView.context, RecyclerView.VERTICAL, false)
                versionsRecycler.adapter = innerAdapter
                // With nested scrolling off, the inner list does not take scroll gestures, so
                // scrolling moves the outer detail list.
                versionsRecycler.isNestedScrollingEnabled = false
                // Without an item animator, the full refresh in submit redraws at once with no
                // change animation.
                versionsRecycler.itemAnimator = null
            }
        }

        /**
         * An empty list hides the row and leaves the inner adapter's old list in place. A
         * non-empty list replaces it and makes the row VISIBLE.
         */
        fun bind(list: List<AppVersion>) {
            runCatching {
                if (list.isEmpty()) {
                    itemView.visibility = View.GONE
                } else {
                    itemView.visibility = View.VISIBLE
                    innerAdapter.submit(list)
                }
            }
        }
    }

    // A minimal adapter for one version row each. It has no diffing, and every submit redraws all
    // items.
    private inner class VersionInnerAdapter(
        private val onClick: (AppVersion) -> Unit
    ) : RecyclerView.Adapter<VersionInnerAdapter.VersionItemVH>() {

        /**
         * Replaced as a whole by submit and read by position in onBindViewHolder.
         */
        private var list: List<AppVersion> = emptyList()

        fun submit(newList: List<AppVersion>) {
            this.list = newList
            // Any exception from notifyDataSetChanged is caught and dropped.
            runCatching { notifyDataSetChanged() }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VersionItemVH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_app_version, parent, false)
            return VersionItemVH(view)
        }

        /**
         * As in the outer adapter, the style call runs outside runCatching, and a position outside
         * the list is skipped.
         */
        override fun onBindViewHolder(holder: VersionItemVH, position: Int) {
            CardStyleManager.apply(holder.itemView)
            runCatching {
                // Guards against a stale position after the list has been replaced.
                if (position in list.indices) {
                    holder.bind(list[position])
                }
            }
        }

        override fun getItemCount(): Int = list.size

        /**
         * Views are looked up once. bind sets text, visibility and both click listeners each time,
         * so a reused item keeps nothing from earlier.
         */
        inner class VersionItemVH(view: View) : RecyclerView.ViewHolder(view) {
            private val versionName: android.widget.TextView = view.findViewById(R.id.versionName)
            private val versionMeta: android.widget.TextView = view.findViewById(R.id.versionMeta)
            private val versionChangelog: android.widget.TextView = view.findViewById(R.id.versionChangelog)
            private val versionAction: ImageView = view.findViewById(R.id.versionAction)

            /**
             * Builds the title line, a metadata line and an optional changelog preview from one
             * AppVersion. All the fallbacks are fixed strings.
             */
            fun bind(v: AppVersion) {
                runCatching {
                    // A ready-made readable size wins. Otherwise packageSize is formatted, and a
                    // null size becomes 0, which formatFileSize turns into its unknown-size text.
                    val sizeText = v.fileSizeReadable ?: formatFileSize(v.packageSize ?: 0L)
                    val dateStr = v.createdAt ?: v.updatedAt
                    // Only the part before the first "T" of the creation time, or of the update
                    // time when creation is null, is kept. A value with no "T" stays whole, and
                    // null gives an empty string.
                    val dateText = dateStr?.split("T")?.getOrNull(0) ?: ""
                    // The code is shown in parentheses only when present. For label null, version
                    // "1.2" and code 12, the title reads "版本 1.2 (12)".
                    val codeText = if (v.versionCode != null) " (${v.versionCode})" else ""
                    // A blank label counts as missing. The label is joined directly to the
                    // version, so any spacing must be part of the label itself.
                    val vns = v.label?.takeIf { it.isNotBlank() } ?: "版本 "
                    val verStr = v.version?.takeIf { it.isNotBlank() } ?: "未知版本"

                    versionName.text = "$vns$verStr$codeText"

                    // The date part and the size part are each optional, and the separator is
                    // added only when both are present. With neither, the metadata line is empty.
                    val metaBuilder = StringBuilder()
                    if (dateText.isNotBlank()) {
                        metaBuilder.append("发布于 $dateText")
                    }
                    // The unknown-size text from formatFileSize is left out here, so an unknown
                    // size shows nothing instead of that text.
                    if (sizeText.isNotBlank() && sizeText != "未知大小") {
                        if (metaBuilder.isNotEmpty()) metaBuilder.append(" · ")
                        metaBuilder.append(sizeText)
                    }
                    versionMeta.text = metaBuilder.toString()

                    val changelogText = v.changelog
                    if (!changelogText.isNullOrBlank()) {
                        versionChangelog.visibility = View.VISIBLE
                        // Changelogs longer than 120 characters are cut to their first 120 and end
                        // with an ellipsis. A blank or null changelog hides the view.
                        val preview = if (changelogText.length > 120) {
                            changelogText.take(120) + "…"
                        } else {
                            changelogText
                        }
                        versionChangelog.text = preview
                    } else {
                        versionChangelog.visibility = View.GONE
                    }

                    versionAction.isClickable = true
                    versionAction.isFocusable = true
                    // A version without a package URL gets a dimmed action icon, but the icon
                    // stays enabled and clickable. The onClick callback still receives the
                    // version.
                    versionAction.alpha = if (v.packageUrl.isNullOrBlank()) 0.4f else 1.0f
                    versionAction.isEnabled = true

                    // Tapping the row or its icon sends the same AppVersion to the callback.
                    itemView.setOnClickListener { onClick(v) }
                    versionAction.setOnClickListener { onClick(v) }
                }
            }

            /**
             * Picks the largest unit up to GB from log base 1024 and prints one decimal place in
             * the default locale.
             */
            private fun formatFileSize(size: Long): String {
                // Zero or negative sizes return the unknown-size text. bind then drops it from the
                // metadata line.
                if (size <= 0) return "未知大小"
                val units = arrayOf("B", "KB", "MB", "GB")
                // The unit index is the whole part of log base 1024. For 1536 bytes the value is
                // about 1.06, so index 1 gives "1.5 KB". For 500 bytes the index is 0, giving
                // "500.0 B".
                val digitGroups = runCatching {
                    (Math.log10(size.toDouble()) / Math.log10(1024.0)).toInt()
                }.getOrDefault(0).coerceIn(0, units.size - 1)

                // Sizes of 1024 GB or more stay in GB because of the clamp above. For example,
                // 2^40 bytes prints as "1024.0 GB".
                return runCatching {
                    String.format(
                        "%.1f %s",
                        size / Math.pow(1024.0, digitGroups.toDouble()),
                        units[digitGroups]
                    )
                }.getOrDefault("未知大小")
            }
        }
    }

    // Shows the developer's name, avatar and certified badge. Taps on the card go to the callback
    // only when the row has a developer id.
    inner class DeveloperCardViewHolder(view: View, private val onDevClick: (userId: String, nickname: String) -> Unit) : RecyclerView.ViewHolder(view) {
        private val cardContent: LinearLayout = view.findViewById(R.id.developerCardContent)
        private val avatarView: ImageView = view.findViewById(R.id.developerAvatar)
        private val nameView: android.widget.TextView = view.findViewById(R.id.developerName)
        private val certifiedBadge: android.widget.TextView = view.findViewById(R.id.developerCertifiedBadge)
        private val hintView: android.widget.TextView = view.findViewById(R.id.developerHint)

        fun bind(row: DetailRow.DeveloperCard) {
            runCatching {
                nameView.text = row.developerName
                // Visibility is set both ways on every bind, so a reused holder does not keep a
                // badge from an earlier developer.
                certifiedBadge.visibility = if (row.isCertified) View.VISIBLE else View.GONE

                // The hint mentions the role when one is given. Otherwise it falls back to a fixed
                // text.
                if (!row.roleLabel.isNullOrBlank()) {
                    hintView.text = "身份：${row.roleLabel} · 点击查看公开主页 ›"
                } else {
                    hintView.text = "点击查看公开主页与发布的应用 ›"
                }

                // A null or empty avatar URL shows the default person icon without a Glide
                // request. A loaded avatar is cropped to a circle.
                if (!row.developerAvatar.isNullOrEmpty()) {
                    Glide.with(itemView.context)
                        .load(row.developerAvatar)
                        .circleCrop()
                        .placeholder(R.drawable.ic_person_24)
                        .error(R.drawable.ic_person_24)
                        .into(avatarView)
                } else {
                    avatarView.setImageResource(R.drawable.ic_person_24)
                }

                // The id goes into a local val so the null-and-blank check smart-casts it to
                // String for the callback.
                val uid = row.developerId
                if (!uid.isNullOrBlank()) {
                    cardContent.setOnClickListener {
                        onDevClick(uid, row.developerName)
                    }
                } else {
                    // Clearing the listener removes one left by an earlier bind of this reused
                    // holder, so a card without an id does nothing when tapped.
                    cardContent.setOnClickListener(null)
                }
            }
        }
    }
}
