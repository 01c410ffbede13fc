package com.eltetor.zhshop.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.eltetor.zhshop.R
import com.eltetor.zhshop.api.CardStyleManager
import com.eltetor.zhshop.model.Category

/**
 * 应用分类列表，点击一行回调该分类。
 */
class CategoryAdapter(
    private val onCategoryClick: (Category) -> Unit
) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

    private var items: List<Category> = emptyList()

    fun submitList(list: List<Category>) {
        items = list
        // The whole list is replaced and every row is redrawn, with no diffing.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
        return CategoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        // The card style is applied on every bind, so recycled views get it too.
        CardStyleManager.apply(holder.itemView)
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val name: TextView = view.findViewById(R.id.categoryName)

        fun bind(category: Category) {
            name.text = category.name
            // The listener is reset on each bind so it captures the category now shown.
            itemView.setOnClickListener { onCategoryClick(category) }
        }
    }
}
