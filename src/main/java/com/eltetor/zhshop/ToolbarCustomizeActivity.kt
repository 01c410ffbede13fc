/*
 * Lets the user edit the toolbar configuration: reorder items, switch each one on or off and pick
 * each one's icon, with a live preview strip. ToolbarPrefManager supplies the items, and onCreate
 * and the reset button both go through loadData, which rebuilds itemsList and a new adapter. Every
 * edit changes the shared ToolbarItemConfig objects in itemsList in place, then calls
 * updatePreview to redraw the strip. Nothing is saved until saveAndExit writes the whole list
 * back, so edits are lost if the activity is left any other way.
 */
package com.eltetor.zhshop

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.eltetor.zhshop.api.ToolbarPrefManager
import com.eltetor.zhshop.widget.ExpressiveMotion
import com.eltetor.zhshop.widget.SpringToast

/**
 * The adapter, the preview and the icon picker all read and write the one itemsList that this
 * activity holds.
 */
class ToolbarCustomizeActivity : BaseActivity() {

        private lateinit var btnBack: ImageView
        private lateinit var btnReset: TextView
        private lateinit var btnSave: Button
        private lateinit var previewContainer: LinearLayout
        private lateinit var previewCountText: TextView
        private lateinit var itemsRecyclerView: RecyclerView

        // 当前编辑中的工具栏配置列表
        private var itemsList = mutableListOf<ToolbarPrefManager.ToolbarItemConfig>()
        /**
         * Not private because the icon picker's click handler refreshes one row through it.
         * loadData replaces it on every load.
         */
        lateinit var adapter: ToolbarItemsAdapter

        override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)
                setContentView(R.layout.activity_toolbar_customize)

                btnBack = findViewById(R.id.btnBack)
                btnReset = findViewById(R.id.btnReset)
                btnSave = findViewById(R.id.btnSave)
                previewContainer = findViewById(R.id.previewContainer)
                previewCountText = findViewById(R.id.previewCountText)
                itemsRecyclerView = findViewById(R.id.itemsRecyclerView)

                // 顶部操作按钮：返回与保存都会保存并退出
                btnBack.setOnClickListener { saveAndExit() }
                // Reset asks ToolbarPrefManager to reset, then reloads from it, which drops any
                // unsaved edits held in itemsList.
                btnReset.setOnClickListener {
                        ToolbarPrefManager.resetToDefaults(this)
                        loadData()
                        SpringToast.show(this, "已恢复出厂默认工具栏配置", type = 1)
                }
                btnSave.setOnClickListener { saveAndExit() }

                itemsRecyclerView.layoutManager = LinearLayoutManager(this)
                // Must run after the layout manager is set so that the first adapter has somewhere
                // to lay out its rows.
                loadData()
        }

        /**
         * Copies into a mutable list so rows can be swapped in place. The inner adapter reads the
         * activity's itemsList on each bind, so the fresh adapter always sees the list that was
         * just loaded.
         */
        private fun loadData() {
                itemsList = ToolbarPrefManager.getAllToolbarItems(this).toMutableList()
                adapter = ToolbarItemsAdapter()
                itemsRecyclerView.adapter = adapter
                updatePreview()
        }

        // 刷新预览：已启用的项按顺序排列，末尾固定一个调节按钮
        fun updatePreview() {
                // The strip is rebuilt from scratch on every call, so any number of edits never
                // leaves stale buttons behind.
                previewContainer.removeAllViews()
                // Enabled items are shown in order of their order field, not list position. Moving
                // a row renumbers every order, which keeps the two in step. The count text leaves
                // out the fixed tuner button added below.
                val sorted = itemsList.filter { it.enabled }.sortedBy { it.order }
                previewCountText.text = "已展示 ${sorted.size} 项"

                val density = resources.displayMetrics.density
                // Sizes are given in dp and converted to pixels. At density 2.75 the button is
                // 110px, the icon 60px (60.5 cut down) and each side margin 11px.
                val sizePx = (40 * density).toInt()
                val iconSizePx = (22 * density).toInt()
                val marginPx = (4 * density).toInt()

                // 已启用的功能按钮
                for (item in sorted) {
                        val btn = FrameLayout(this).apply {
                                layoutParams = LinearLayout.LayoutParams(sizePx, sizePx).apply {
                                        setMargins(marginPx, 0, marginPx, 0)
                                }
                                background = ContextCompat.getDrawable(context, R.drawable.bg_toolbar_icon_button)
                                isClickable = true
                                isFocusable = true

                                val iv = ImageView(context).apply {
                                        layoutParams = FrameLayout.LayoutParams(iconSizePx, iconSizePx, android.view.Gravity.CENTER)
                                        setImageResource(ToolbarPrefManager.getDrawableResId(this@ToolbarCustomizeActivity, item.currentIconName))
                                        try {
                                                // A tint string that Color.parseColor cannot read
                                                // throws, and the app's primary color is used
                                                // instead. The icon picker and the list rows handle
                                                // tints the same way.
                                                setColorFilter(Color.parseColor(item.tintColorHex))
                                        } catch (e: Exception) {
                                                setColorFilter(ContextCompat.getColor(context, R.color.primary))
                                        }
                                }
                                addView(iv)
                                // Tapping a preview button only shows a toast with the item's
                                // name. It does not open or change anything.
                                ExpressiveMotion.applyExpressiveSpring(this, 0.92f) {
                                        SpringToast.show(this@ToolbarCustomizeActivity, "功能：${item.name}", type = 0)
                                }
                        }
                        previewContainer.addView(btn)
                }

                // 末尾固定的调节按钮
                val tunerForSettings = FrameLayout(this).apply {
                        // The tuner button is added after the loop on every rebuild, so it stays
                        // last even with no items enabled. It gets no handler here.
                        layoutParams = LinearLayout.LayoutParams(sizePx, sizePx).apply {
                                setMargins(marginPx, 0, marginPx, 0)
                        }
                        background = ContextCompat.getDrawable(context, R.drawable.bg_header_action)
                        isClickable = true
                        isFocusable = true

                        val iv = ImageView(context).apply {
                                layoutParams = FrameLayout.LayoutParams(iconSizePx, iconSizePx, android.view.Gravity.CENTER)
                                setImageResource(R.drawable.ic_tune_24)
                                setColorFilter(ContextCompat.getColor(context, R.color.primary))
                        }
                        addView(iv)
                }
                previewContainer.addView(tunerForSettings)
        }

        /**
         * Writes the whole current list, order numbers and enabled flags included, then closes the
         * screen. Both the back and save buttons end here.
         */
        private fun saveAndExit() {
                ToolbarPrefManager.saveToolbarItems(this, itemsList)
                SpringToast.show(this, "工具栏设置已生效", type = 1)
                finish()
        }

        // 图标选择弹窗：为指定功能更换图标
        private fun showIconPickerDialog(item: ToolbarPrefManager.ToolbarItemConfig, position: Int) {
                // Position is the item's row in the main list and is used only to refresh that row
                // once an icon is picked.
                val dialog = Dialog(this)
                val layout = LayoutInflater.from(this).inflate(R.layout.dialog_icon_picker, null)
                dialog.setContentView(layout)

                // A transparent window background lets the inflated layout's own background and
                // shape show through.
                dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
                // Width is 92% of the screen width, for example 993px on a 1080px screen (993.6
                // cut down). Height wraps the content.
                dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.92f).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)

                val title = layout.findViewById<TextView>(R.id.dialogTitle)
                val subtitle = layout.findViewById<TextView>(R.id.dialogSubtitle)
                val rv = layout.findViewById<RecyclerView>(R.id.iconRecyclerView)
                val btnCancel = layout.findViewById<Button>(R.id.btnCancel)

                title.text = "自定义【${item.name}】图标"
                subtitle.text = "选择一个图案作为该功能的专属图标"

                // Every picker row comes from this list, so it fixes both the row count and the
                // order of choices.
                val options = ToolbarPrefManager.ALL_AVAILABLE_ICONS

                rv.layoutManager = LinearLayoutManager(this)
                rv.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                        override fun onCreateViewHolder(p: ViewGroup, t: Int): RecyclerView.ViewHolder {
                                val v = LayoutInflater.from(p.context).inflate(R.layout.item_icon_option, p, false)
                                return object : RecyclerView.ViewHolder(v) {}
                        }

                        override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int) {
                                // Each choice is tinted with the item's own color, so it looks as
                                // it would in the toolbar.
                                val o = options[pos]
                                val v = h.itemView
                                val iconPreview = v.findViewById<ImageView>(R.id.iconPreview)
                                val iconLabel = v.findViewById<TextView>(R.id.iconLabel)
                                val iconName = v.findViewById<TextView>(R.id.iconName)
                                val check = v.findViewById<ImageView>(R.id.iconSelectedCheck)

                                iconPreview.setImageResource(ToolbarPrefManager.getDrawableResId(v.context, o.resName))
                                try {
                                        iconPreview.setColorFilter(Color.parseColor(item.tintColorHex))
                                } catch (e: Exception) {
                                        iconPreview.setColorFilter(ContextCompat.getColor(v.context, R.color.primary))
                                }

                                iconLabel.text = o.label
                                iconName.text = o.resName
                                // The check mark shows the icon the item uses now, matched by
                                // resource name.
                                check.visibility = if (item.currentIconName == o.resName) android.view.View.VISIBLE else android.view.View.GONE

                                // Picking sets customIconName, then refreshes the item's row and
                                // the preview, which draw from currentIconName, and closes the
                                // dialog. The change is saved only with the rest of the list.
                                v.setOnClickListener {
                                        item.customIconName = o.resName
                                        adapter.notifyItemChanged(position)
                                        updatePreview()
                                        dialog.dismiss()
                                        SpringToast.show(this@ToolbarCustomizeActivity, "已将【${item.name}】更换为${o.label}", type = 1)
                                }
                        }

                        override fun getItemCount() = options.size
                }

                btnCancel.setOnClickListener { dialog.dismiss() }
                dialog.show()
        }

        /**
         * Rows map one to one to itemsList by index. Handlers set in onBindViewHolder capture that
         * index, so a row must be rebound whenever its index changes.
         */
        inner class ToolbarItemsAdapter : RecyclerView.Adapter<ToolbarItemsAdapter.ItemViewHolder>() {
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
                        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_toolbar_customize, parent, false)
                        return ItemViewHolder(view)
                }

                /**
                 * Runs again for each notifyItemChanged, so the text, the up and down states and
                 * the click handlers always match the item now at that position.
                 */
                override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
                        val item = itemsList[position]

                        holder.itemTitle.text = item.name
                        // If the current icon is not in ALL_AVAILABLE_ICONS, the raw resource name
                        // is shown instead of a label.
                        val matchedLabel = ToolbarPrefManager.ALL_AVAILABLE_ICONS.find { it.resName == item.currentIconName }?.label ?: item.currentIconName
                        holder.itemSubtitle.text = "当前图案: $matchedLabel"

                        val drawableRes = ToolbarPrefManager.getDrawableResId(this@ToolbarCustomizeActivity, item.currentIconName)
                        holder.itemIconPreview.setImageResource(drawableRes)
                        try {
                                holder.itemIconPreview.setColorFilter(Color.parseColor(item.tintColorHex))
                        } catch (e: Exception) {
                                holder.itemIconPreview.setColorFilter(ContextCompat.getColor(this@ToolbarCustomizeActivity, R.color.primary))
                        }

                        // 1. 排序 - 上移
                        holder.btnMoveUp.isEnabled = position > 0
                        // The first row's up arrow is dimmed and disabled. The check in the
                        // handler repeats this guard.
                        holder.btnMoveUp.alpha = if (position > 0) 1.0f else 0.3f
                        holder.btnMoveUp.setOnClickListener {
                                if (position > 0) {
                                        val temp = itemsList[position]
                                        itemsList[position] = itemsList[position - 1]
                                        itemsList[position - 1] = temp
                                        // After the swap, each item's order is reset to its list
                                        // index. For [A, B, C], moving C up gives [A, C, B] with
                                        // orders 0, 1, 2, which is the order the preview sorts by.
                                        itemsList.forEachIndexed { index, configItem -> configItem.order = index }
                                        // notifyItemMoved animates the swap. The two
                                        // notifyItemChanged calls then rebind both rows so their
                                        // captured positions and arrow states are updated. Without
                                        // them, a second tap would use an old index.
                                        notifyItemMoved(position, position - 1)
                                        notifyItemChanged(position)
                                        notifyItemChanged(position - 1)
                                        updatePreview()
                                }
                        }

                        // 2. 排序 - 下移
                        holder.btnMoveDown.isEnabled = position < itemsList.size - 1
                        // The last row's down arrow is dimmed and disabled. As with moving up, the
                        // handler checks again.
                        holder.btnMoveDown.alpha = if (position < itemsList.size - 1) 1.0f else 0.3f
                        holder.btnMoveDown.setOnClickListener {
                                if (position < itemsList.size - 1) {
                                        val temp = itemsList[position]
                                        itemsList[position] = itemsList[position + 1]
                                        itemsList[position + 1] = temp
                                        itemsList.forEachIndexed { index, configItem -> configItem.order = index }
                                        notifyItemMoved(position, position + 1)
                                        notifyItemChanged(position)
                                        notifyItemChanged(position + 1)
                                        updatePreview()
                                }
                        }

                        // 3. 打开图标选择弹窗
                        holder.btnChangeIcon.setOnClickListener { showIconPickerDialog(item, position) }

                        // 4. 启用开关：控制该项是否在工具栏中展示
                        holder.itemSwitch.setOnCheckedChangeListener(null)
                        // The previous listener was cleared above, so setting isChecked on a
                        // recycled holder does not fire a handler and overwrite the flag of the
                        // item bound there before.
                        holder.itemSwitch.isChecked = item.enabled
                        // Toggling changes only the in-memory flag and redraws the preview. The
                        // row itself does not need rebinding.
                        holder.itemSwitch.setOnCheckedChangeListener { _, isChecked ->
                                item.enabled = isChecked
                                updatePreview()
                        }
                }

                /**
                 * The count is read from the current itemsList, so it follows whichever list
                 * loadData put in place last.
                 */
                override fun getItemCount() = itemsList.size

                /**
                 * Looks up every child view once when the holder is created, so binding does not
                 * search the row's view tree each time.
                 */
                inner class ItemViewHolder(view: android.view.View) : RecyclerView.ViewHolder(view) {
                        val btnMoveUp: ImageView = view.findViewById(R.id.btnMoveUp)
                        val btnMoveDown: ImageView = view.findViewById(R.id.btnMoveDown)
                        val btnChangeIcon: android.view.View = view.findViewById(R.id.btnChangeIcon)
                        val itemIconPreview: ImageView = view.findViewById(R.id.itemIconPreview)
                        val itemTitle: TextView = view.findViewById(R.id.itemTitle)
                        val itemSubtitle: TextView = view.findViewById(R.id.itemSubtitle)
                        val itemSwitch: androidx.appcompat.widget.SwitchCompat = view.findViewById(R.id.itemSwitch)
                }
        }
}
