/*
 * Supplies ViewPager pages, each with an ad's image and title, and passes clicks to the given
 * callback. Every page is inflated in instantiateItem, added to the container and returned as its
 * own key object. isViewFromObject matches views by identity and destroyItem removes them.
 */
package com.eltetor.zhshop.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.eltetor.zhshop.data.model.Ad
import com.eltetor.zhshop.databinding.ItemAdBannerBinding
import com.eltetor.zhshop.ui.widget.applyClickFeedback

class BannerAdapter(
    private val onAdClick: (Ad) -> Unit
) : PagerAdapter() {

    private var ads: List<Ad> = emptyList()

    /**
     * The list is kept by reference, not copied.
     */
    fun submitList(newAds: List<Ad>) {
        ads = newAds
        notifyDataSetChanged()
    }

    override fun getCount(): Int = ads.size

    /**
     * POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page, so a new list never
     * leaves stale pages in place.
     */
    override fun getItemPosition(obj: Any): Int = PagerAdapter.POSITION_NONE

    override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val binding = ItemAdBannerBinding.inflate(
            LayoutInflater.from(container.context),
            container,
            false
        )

        val ad = ads[position]
        binding.tvAdTitle.text = ad.title

        Glide.with(binding.ivAd)
            .load(ad.imageUrl)
            .centerCrop()
            .into(binding.ivAd)

        binding.root.applyClickFeedback(container.context).setOnClickListener {
            onAdClick(ad)
        }

        // The pager does not attach the page itself, so the view has to be added here before it is
        // returned.
        container.addView(binding.root)
        return binding.root
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
