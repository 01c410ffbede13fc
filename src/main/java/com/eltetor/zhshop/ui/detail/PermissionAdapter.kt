/*
 * Shows permission names as plain text rows in a RecyclerView. submitList swaps in a new list and
 * refreshes every row, and each row shows its string unchanged.
 */
package com.eltetor.zhshop.ui.detail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.eltetor.zhshop.R

class PermissionAdapter : RecyclerView.Adapter<PermissionAdapter.VH>() {
    private val items = mutableListOf<String>()
    /**
     * Copies the elements into items, so later changes to the caller's list do not reach the
     * adapter until submitList runs again.
     */
    fun submitList(list: List<String>) { items.clear(); items.addAll(list); notifyDataSetChanged() }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_permission, parent, false))
    override fun onBindViewHolder(holder: VH, position: Int) { holder.tv.text = items[position] }
    override fun getItemCount(): Int = items.size
    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) { val tv: TextView = itemView.findViewById(R.id.tv_permission_name) }
}
