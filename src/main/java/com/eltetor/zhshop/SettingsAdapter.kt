/*
 * Renders a list of SettingsItem rows in a RecyclerView, where each row is either a switch row or
 * a row with a value badge. The adapter holds the current list and either replaces it wholesale or
 * patches the checked state of one entry. The view holder fills in the text and sets the click
 * handling for its row type. Taps are passed back through the two callbacks with the row position,
 * and updateItem lets the caller push a changed checked state back in.
 */
package com.eltetor.zhshop

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import com.eltetor.zhshop.api.CardStyleManager

class SettingsAdapter(
    private var items: List<SettingsItem>,
    private val onToggle: (Int, Boolean) -> Unit,
    private val onClick: (Int, SettingsItem) -> Unit
) : RecyclerView.Adapter<SettingsAdapter.SettingViewHolder>() {

    fun updateItems(newItems: List<SettingsItem>) {
        items = newItems
        // No diff is computed, so every visible row is rebound.
        notifyDataSetChanged()
    }

    fun updateItem(index: Int, checked: Boolean) {
        // Out-of-range indexes are ignored without error.
        if (index in items.indices) {
            // The list is copied before editing, so the list the caller passed in earlier is left
            // unchanged.
            items = items.toMutableList().apply {
                this[index] = this[index].copy(isChecked = checked)
            }
            notifyItemChanged(index)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_setting, parent, false)
        return SettingViewHolder(view)
    }

    override fun onBindViewHolder(holder: SettingViewHolder, position: Int) {
        // The card style is applied on every bind because recycled holders may come from any row.
        CardStyleManager.apply(holder.itemView)
        holder.bind(items[position], position, onToggle, onClick)
    }

    override fun getItemCount(): Int = items.size

    class SettingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.settingTitle)
        private val desc: TextView = view.findViewById(R.id.settingDesc)
        private val switch: SwitchCompat = view.findViewById(R.id.settingSwitch)
        private val valueBadge: TextView = view.findViewById(R.id.settingValueBadge)

        fun bind(
            item: SettingsItem,
            index: Int,
            onToggle: (Int, Boolean) -> Unit,
            onClick: (Int, SettingsItem) -> Unit
        ) {
            title.text = item.title
            desc.text = item.desc

            // Both branches reset visibility and the click listener, because a recycled holder may
            // have last shown the other row type.
            if (item.type == SettingType.SWITCH) {
                switch.visibility = View.VISIBLE
                valueBadge.visibility = View.GONE
                switch.isChecked = item.isChecked

                // Only a tap on the whole row reports a change. For example, a row showing off
                // flips to on and calls onToggle(index, true).
                itemView.setOnClickListener {
                    switch.isChecked = !switch.isChecked
                    onToggle(index, switch.isChecked)
                }
            } else {
                switch.visibility = View.GONE
                valueBadge.visibility = View.VISIBLE
                // A null value shows an empty badge.
                valueBadge.text = item.value ?: ""

                itemView.setOnClickListener {
                    onClick(index, item)
                }
            }
        }
    }
}
