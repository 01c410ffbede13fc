/*
 * Shows a ranked leaderboard in a RecyclerView, with rows that grow and change their badge by
 * rank. submitList swaps in a new list and redraws every row. onBindViewHolder applies the shared
 * card style, then VH.bind sets padding, badge size, shape and colours, text sizes, the optional
 * note and the metric text with a unit chosen by metricType. Click and long-click listeners are
 * set again on each bind and pass the bound entry to the optional callbacks.
 */
package com.eltetor.zhshop.ui

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.eltetor.zhshop.R
import com.eltetor.zhshop.api.CardStyleManager
import com.eltetor.zhshop.model.LeaderboardEntry
import com.eltetor.zhshop.widget.ExpressiveShapeDrawable
import com.eltetor.zhshop.widget.ExpressiveShapeType
import java.util.Locale

/**
 * 根据 metricType 展示对应指标：
 * upload -> "xx 款", review -> "xx 次", sponsor -> "xx 元", 其他 -> "xx 个"
 */
class LeaderboardAdapter(
    private val metricType: String,
    private val onItemClick: ((LeaderboardEntry) -> Unit)? = null,
    private val onItemLongClick: ((LeaderboardEntry) -> Unit)? = null
) : RecyclerView.Adapter<LeaderboardAdapter.VH>() {

    /**
     * Replaced as a whole by submitList; positions index straight into it.
     */
    private var items = listOf<LeaderboardEntry>()

    fun submitList(list: List<LeaderboardEntry>) {
        items = list
        // Rebinds every visible row because there is no diffing between the old and new lists.
        notifyDataSetChanged()
    }

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Falls back to the inflated view itself when the layout has no leaderboardItemRoot, so
         * padding still applies.
         */
        private val rootLayout: View = view.findViewById(R.id.leaderboardItemRoot) ?: view
        private val rankText: TextView = view.findViewById(R.id.rankText)
        private val userName: TextView = view.findViewById(R.id.userName)
        private val userNote: TextView = view.findViewById(R.id.userNote)
        private val metricText: TextView = view.findViewById(R.id.metricText)

        fun bind(item: LeaderboardEntry, metricType: String) {
            val dp = itemView.resources.displayMetrics.density
            rankText.text = item.rank.toString()

            // ── 根据排名动态调整尺寸 ──
            val paddingH = (16f * dp).toInt()
            // Every when branch assigns each of these exactly once. Ranks other than 1 to 3,
            // including 0 or negative values, take the else sizes.
            val paddingV: Int; val badgeSizeDp: Float; val nameSizeSp: Float; val metricSizeSp: Float
            when (item.rank) {
                1 -> { paddingV = (15f * dp).toInt(); badgeSizeDp = 40f; nameSizeSp = 16.5f; metricSizeSp = 17f }
                2 -> { paddingV = (12f * dp).toInt(); badgeSizeDp = 36f; nameSizeSp = 15.5f; metricSizeSp = 15.5f }
                3 -> { paddingV = (10f * dp).toInt(); badgeSizeDp = 32f; nameSizeSp = 14.5f; metricSizeSp = 14.5f }
                else -> { paddingV = (9f * dp).toInt(); badgeSizeDp = 28f; nameSizeSp = 14f; metricSizeSp = 14f }
            }
            rootLayout.setPadding(paddingH, paddingV, paddingH, paddingV)

            // 排名徽章尺寸（仅在变化时重新设置）
            val badgeParams = rankText.layoutParams
            // For example, rank 1 at density 2.0 gives 40 × 2 = 80 px for both width and height.
            val sizePx = (badgeSizeDp * dp).toInt()
            // Reassigns layoutParams only when the size differs, so a recycled holder already at
            // this size does not request another layout.
            if (badgeParams.width != sizePx || badgeParams.height != sizePx) {
                badgeParams.width = sizePx; badgeParams.height = sizePx
                rankText.layoutParams = badgeParams
            }

            // 文字大小
            userName.setTextSize(TypedValue.COMPLEX_UNIT_SP, nameSizeSp)
            metricText.setTextSize(TypedValue.COMPLEX_UNIT_SP, metricSizeSp)

            // ── 表现力圆形排名徽章：根据名次切换形状与配色 ──
            val rankStyle = when (item.rank) {
                1 -> RankStyle(ExpressiveShapeType.STAR_4, android.graphics.Color.argb(56, 255, 215, 0), android.graphics.Color.parseColor("#FFD700"), android.graphics.Color.parseColor("#FFD700"))
                2 -> RankStyle(ExpressiveShapeType.SCALLOP, android.graphics.Color.argb(56, 192, 192, 192), android.graphics.Color.parseColor("#C0C0C0"), android.graphics.Color.parseColor("#E2E8F0"))
                3 -> RankStyle(ExpressiveShapeType.CLOVER, android.graphics.Color.argb(56, 205, 127, 50), android.graphics.Color.parseColor("#CD7F32"), android.graphics.Color.parseColor("#FDBA74"))
                else -> RankStyle(ExpressiveShapeType.SQUIRCLE, android.graphics.Color.argb(31, 100, 116, 139), android.graphics.Color.TRANSPARENT, itemView.context.getColor(R.color.text_secondary))
            }
            // A new drawable is built on each bind. Only ranks up to 3 get a stroke 1.5 dp wide.
            rankText.background = ExpressiveShapeDrawable(
                rankStyle.shapeType, rankStyle.fillColor, rankStyle.strokeColor,
                strokeWidth = if (item.rank <= 3) 1.5f * dp else 0f
            )
            rankText.setTextColor(rankStyle.textColor)

            userName.text = item.username

            // 有备注时显示备注
            if (!item.note.isNullOrBlank()) {
                userNote.visibility = View.VISIBLE
                userNote.text = item.note
            } else {
                userNote.visibility = View.GONE
            }

            // 根据 metricType 显示对应单位
            metricText.text = when (metricType) {
                "upload" -> "${item.metric.toInt()} 款"
                "review" -> "${item.metric.toInt()} 次"
                "sponsor" -> {
                    // A whole amount drops its decimals: 12.0 shows as "12 元", while 12.5 shows as
                    // "12.50 元" with the default locale's decimal separator. The other types
                    // truncate, so 3.9 shows as "3".
                    if (item.metric % 1.0 == 0.0) {
                        "${item.metric.toInt()} 元"
                    } else {
                        "%.2f 元".format(Locale.getDefault(), item.metric)
                    }
                }
                else -> "${item.metric.toInt()} 个"
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_leaderboard, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // 应用卡片样式
        CardStyleManager.apply(holder.itemView)
        // Listeners capture this entry at bind time, so a click reports the row as it was last
        // bound.
        val item = items[position]
        holder.bind(item, metricType)
        holder.itemView.setOnClickListener { onItemClick?.invoke(item) }
        // Returning true consumes the long press, so a normal click does not also fire.
        holder.itemView.setOnLongClickListener { onItemLongClick?.invoke(item); true }
    }

    override fun getItemCount() = items.size
}
