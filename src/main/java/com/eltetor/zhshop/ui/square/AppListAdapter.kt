package com.eltetor.zhshop.ui.square

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.eltetor.zhshop.data.model.AppListDetail
import com.eltetor.zhshop.databinding.ItemAppListBinding

/**
 * 应用清单列表：清单名、应用数，以及前 4 个应用的图标和名称，多出的显示“+N”。
 * 点击清单回调 onClick。
 */
class AppListAdapter(
    private val onClick: (AppListDetail) -> Unit
) : RecyclerView.Adapter<AppListAdapter.VH>() {

    private val lists = mutableListOf<AppListDetail>()

    /** 整体替换列表（复制一份）并重绘 */
    fun submitList(list: List<AppListDetail>) {
        lists.clear()
        lists.addAll(list)
        notifyDataSetChanged()
    }

    class VH(val binding: ItemAppListBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = VH(
        ItemAppListBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )

    override fun onBindViewHolder(holder: VH, position: Int) {
        val list = lists[position]
        val b = holder.binding
        val apps = list.items.mapNotNull { it.app }
        b.tvIcon.text = "📜"
        b.tvName.text = list.name.ifBlank { "未命名清单" }
        b.tvTotalCount.text = "${apps.size} 个应用"
        // 清单接口不带作者、简介、标签和点赞/浏览数，这几项不显示
        b.tvFeatured.visibility = View.GONE
        b.tvAuthor.visibility = View.GONE
        b.tvDesc.visibility = View.GONE
        b.tagsContainer.visibility = View.GONE
        b.tvLikes.visibility = View.GONE
        b.tvViews.visibility = View.GONE

        val slots = listOf(
            Triple(b.iconContainer1, b.ivApp1, b.tvApp1),
            Triple(b.iconContainer2, b.ivApp2, b.tvApp2),
            Triple(b.iconContainer3, b.ivApp3, b.tvApp3),
            Triple(b.iconContainer4, b.ivApp4, b.tvApp4)
        )
        slots.forEachIndexed { i, (container, icon, name) ->
            val app = apps.getOrNull(i)
            container.visibility = if (app == null) View.GONE else View.VISIBLE
            name.visibility = container.visibility
            if (app != null) {
                name.text = app.name
                Glide.with(icon)
                    .load(app.iconUrlCompat)
                    .placeholder(android.R.drawable.sym_def_app_icon)
                    .error(android.R.drawable.sym_def_app_icon)
                    .into(icon)
            }
        }
        val more = apps.size - slots.size
        b.moreContainer.visibility = if (more > 0) View.VISIBLE else View.GONE
        b.tvMoreCount.text = "+$more"

        b.root.setOnClickListener { onClick(list) }
    }

    override fun getItemCount(): Int = lists.size
}
