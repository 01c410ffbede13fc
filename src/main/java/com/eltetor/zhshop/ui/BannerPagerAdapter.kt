package com.eltetor.zhshop.ui

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.eltetor.zhshop.R

/**
 * 首页 Banner 的 ViewPager2 页面：渐变底色 + 可选图片 + 标题/副标题。
 * 图片加载完成后把宽高比交给 onImageRatio，由外层调整轮播高度。
 */
class BannerPagerAdapter(
    private val banners: List<BannerItem>,
    private val onBannerClick: (BannerItem) -> Unit,
    private val onImageRatio: (Float) -> Unit
) : RecyclerView.Adapter<BannerPagerAdapter.PageViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_banner_page, parent, false)
        return PageViewHolder(view)
    }

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        holder.bind(banners[position])
    }

    override fun getItemCount(): Int = banners.size

    inner class PageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val bg: View = view.findViewById(R.id.bannerBg)
        private val image: ImageView = view.findViewById(R.id.bannerImage)
        private val title: TextView = view.findViewById(R.id.bannerTitle)
        private val subtitle: TextView = view.findViewById(R.id.bannerSubtitle)

        fun bind(banner: BannerItem) {
            // A new gradient is built on every bind because a recycled page may have shown a
            // different banner.
            bg.background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(banner.bgColorStart, banner.bgColorEnd)
            )
            title.text = banner.title
            subtitle.text = banner.subtitle
            // A blank subtitle is hidden rather than left as an empty line.
            subtitle.visibility = if (banner.subtitle.isBlank()) View.GONE else View.VISIBLE

            if (banner.imageUrl.isNullOrBlank()) {
                // Clearing cancels any load still in flight for this recycled view, so an earlier
                // banner's image cannot land on this page.
                Glide.with(itemView.context).clear(image)
                image.visibility = View.GONE
            } else {
                image.visibility = View.VISIBLE
                Glide.with(itemView.context)
                    .load(banner.imageUrl)
                    .listener(object : RequestListener<Drawable> {
                        // Returning false lets Glide handle the failure as usual. No ratio is
                        // reported, and the image view stays visible.
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>,
                            isFirstResource: Boolean
                        ): Boolean = false

                        override fun onResourceReady(
                            resource: Drawable,
                            model: Any,
                            target: Target<Drawable>,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            // Drawables without an intrinsic size report non-positive values, so
                            // the ratio is skipped instead of dividing by them. For example,
                            // 1080×540 reports 2.0.
                            if (resource.intrinsicWidth > 0 && resource.intrinsicHeight > 0) {
                                onImageRatio(resource.intrinsicWidth.toFloat() / resource.intrinsicHeight)
                            }
                            // Returning false lets Glide still set the drawable into the view.
                            return false
                        }
                    })
                    .into(image)
            }
            // The listener is reset on every bind so a recycled page reports the banner it now
            // shows.
            itemView.setOnClickListener { onBannerClick(banner) }
        }
    }
}
