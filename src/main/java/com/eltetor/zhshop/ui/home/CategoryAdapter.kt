/*
 * Shows category chips, highlights the one whose id matches the current selection, and passes
 * clicks to a callback. List updates go through ListAdapter, which compares items with
 * CategoryDiffCallback. Selection is kept in the adapter rather than in Category. For that reason
 * setSelectedCategory forces a full rebind, since the diff cannot see a change of selection.
 */
package com.eltetor.zhshop.ui.home

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.eltetor.zhshop.R
import com.eltetor.zhshop.data.model.Category
import com.eltetor.zhshop.ui.widget.applyClickFeedback

class CategoryAdapter(
    private val onCategoryClick: (Category) -> Unit
) : ListAdapter<Category, CategoryAdapter.CategoryViewHolder>(CategoryDiffCallback()) {

    companion object {
        private const val TAG = "CategoryAdapter"
    }

    /**
     * The default is "all", so only a category whose id is "all" starts highlighted.
     */
    private var selectedCategoryId: String = "all"

    fun setSelectedCategory(categoryId: String) {
        selectedCategoryId = categoryId
        // A full rebind is needed because the diff compares only Category items, and the highlight
        // depends on this field.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        Log.d(TAG, "onCreateViewHolder")
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
        return CategoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val category = getItem(position)
        Log.d(TAG, "BIND pos=$position, name='${category.name}'")
        holder.bind(category)
    }

    class CategoryDiffCallback : DiffUtil.ItemCallback<Category>() {
        /**
         * Items with the same id count as the same row. Their contents are then compared with
         * equals, so a change such as a new name rebinds just that row.
         */
        override fun areItemsTheSame(oldItem: Category, newItem: Category): Boolean = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: Category, newItem: Category): Boolean = oldItem == newItem
    }

    inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView = itemView.findViewById(R.id.tv_name)

        fun bind(category: Category) {
            tvName.text = category.name
            // -1 is opaque white. 0xB3FFFFFF is white at alpha 0xB3 (179/255, about 70%), and it
            // needs toInt because the literal is a Long outside Int range.
            tvName.setTextColor(if (category.id == selectedCategoryId) -1 else 0xB3FFFFFF.toInt())
            tvName.setBackgroundResource(
                if (category.id == selectedCategoryId) R.drawable.bg_category_selected
                else R.drawable.bg_category_unselected
            )
            // The listener is set again on each bind, so a reused row reports the category it now
            // shows.
            itemView.applyClickFeedback(itemView.context).setOnClickListener {
                onCategoryClick(category)
            }
        }
    }
}
