package com.eltetor.zhshop.ui.detail

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/**
 * 应用截图横向列表；点击某张截图回调它的下标。
 */
class ScreenshotAdapter(
    private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<ScreenshotAdapter.VH>() {

    private val urls = mutableListOf<String>()

    /** 整体替换截图地址列表（复制一份）并重绘 */
    fun submitList(list: List<String>) {
        // The URLs are copied, so later changes to the caller's list do not show until the next
        // submitList.
        urls.clear()
        urls.addAll(list)
        notifyDataSetChanged()
    }

    class VH(val image: ImageView) : RecyclerView.ViewHolder(image)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        /**
         * Converts dp to pixels. At density 3.0 a cell is 360×639 px with a 24 px end margin.
         */
        val density = parent.resources.displayMetrics.density
        val image = ImageView(parent.context).apply {
            // 竖屏截图比例，宽 120dp 高 213dp（9:16）
            layoutParams = RecyclerView.LayoutParams((120 * density).toInt(), (213 * density).toInt()).apply {
                marginEnd = (8 * density).toInt()
            }
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        return VH(image)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        Glide.with(holder.image)
            .load(urls[position])
            .placeholder(android.R.drawable.ic_menu_gallery)
            .error(android.R.drawable.ic_menu_report_image)
            .into(holder.image)
        // The position is read at click time, so it stays current after moves. It is NO_POSITION
        // (-1) if the item is gone.
        holder.image.setOnClickListener { onClick(holder.bindingAdapterPosition) }
    }

    override fun getItemCount(): Int = urls.size
}
