/*
 * Lists forum categories behind a fixed leading "forum center" entry. Position 0 is bound by
 * bindAsForumCenter, and every later position n shows categories[n - 1]. Both kinds of row share
 * one layout and one ViewHolder, and only the binding differs. A category row gets an icon
 * background whose shape rotates with its adapter position, loads its icon through Glide, and
 * sends taps through the spring helper to onCategoryClick. The center row sends its taps to
 * onForumCenterClick.
 */
package com.eltetor.zhshop.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.eltetor.zhshop.R
import com.eltetor.zhshop.api.CardStyleManager
import com.eltetor.zhshop.model.ForumCategory
import com.eltetor.zhshop.widget.ExpressiveMotion
import com.eltetor.zhshop.widget.ExpressiveShapeDrawable
import com.eltetor.zhshop.widget.ExpressiveShapeType

class ForumCategoryAdapter(
    private val onCategoryClick: (ForumCategory) -> Unit,
    private val onForumCenterClick: () -> Unit = {}
) : RecyclerView.Adapter<ForumCategoryAdapter.ViewHolder>() {

    // Holds only real categories; the center row is not stored here, which is why every index is
    // shifted by one.
    private var categories = listOf<ForumCategory>()

    companion object {
        private const val TYPE_CENTER = 0
        private const val TYPE_CATEGORY = 1
    }

    fun submitList(newCategories: List<ForumCategory>) {
        categories = newCategories
        notifyDataSetChanged()
    }

    // viewType is not read here: both row kinds inflate the same category layout.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_forum_category, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        CardStyleManager.apply(holder.itemView)
        // Example: with three categories there are four rows, and position 2 binds categories[1].
        if (position == 0) {
            holder.bindAsForumCenter()
        } else {
            holder.bind(categories[position - 1])
        }
    }

    // The extra row is the center entry, so an empty category list still yields one item.
    override fun getItemCount(): Int = categories.size + 1

    // Reports separate types for the center and category rows, although creation treats them the
    // same.
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) TYPE_CENTER else TYPE_CATEGORY
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val name: TextView = view.findViewById(R.id.categoryName)
        private val desc: TextView = view.findViewById(R.id.categoryDesc)
        private val icon: ImageView = view.findViewById(R.id.categoryIcon)

        fun bind(category: ForumCategory) {
            name.text = category.name
            desc.text = category.description ?: "进入版块交流讨论"

            // Container shape cycles by adapter position
            val density = itemView.resources.displayMetrics.density
            // The position counts the center row, so the first category (position 1) gets STAR_4
            // and position 4 wraps back to CLOVER.
            val shapeType = when (bindingAdapterPosition % 4) {
                0 -> ExpressiveShapeType.CLOVER
                1 -> ExpressiveShapeType.STAR_4
                2 -> ExpressiveShapeType.SCALLOP
                else -> ExpressiveShapeType.SUNNY
            }
            // The last argument turns 1 dp into pixels by multiplying by the display density; for
            // example, a density of 3.0 gives 3f.
            icon.background = ExpressiveShapeDrawable(shapeType, 0x2600C8D7, 0xFF00C8D7.toInt(), 1f * density)

            // Load category icon using Glide
            Glide.with(itemView.context)
                .load(category.iconUrl)
                .placeholder(R.drawable.ic_info_24)
                .error(R.drawable.ic_info_24)
                .into(icon)

            // The click action for this category is handed to the spring helper instead of being
            // set directly as a listener.
            ExpressiveMotion.applyExpressiveSpring(itemView) {
                onCategoryClick(category)
            }
        }

        fun bindAsForumCenter() {
            name.text = "论坛中心"
            desc.text = "每日签到 \u00B7 积分 \u00B7 勋章"

            // Apply distinct visual style for forum center
            val density = itemView.resources.displayMetrics.density
            // The center row always uses STAR_4 with a 1.2 dp value in place of the rotating
            // shape.
            icon.background = ExpressiveShapeDrawable(ExpressiveShapeType.STAR_4, 0x33FFD700, 0xFFFFD700.toInt(), 1.2f * density)
            // Sets a local resource instead of going through Glide, and tints it with the same
            // color used for the shape's stroke.
            icon.setImageResource(R.drawable.ic_star_fill_24)
            icon.setColorFilter(0xFFFFD700.toInt())

            ExpressiveMotion.applyExpressiveSpring(itemView) {
                onForumCenterClick()
            }
        }
    }
}
