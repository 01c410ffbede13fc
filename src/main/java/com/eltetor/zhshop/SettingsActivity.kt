/*
 * Shows the app's settings as a Wear OS list whose rows reflect values stored by several style and
 * preference managers. The activity builds seven rows from those stored values. Switch rows at
 * positions 0 to 4 write the new value back through their manager and then update the adapter.
 * Click rows at positions 5 and 6 open separate settings screens. onResume reapplies the list and
 * card styles and rebuilds the rows, so values changed on those screens appear on return. A
 * font-size dialog previews each supported scale and, on Apply, stores the choice and recreates
 * the activity.
 */
package com.eltetor.zhshop

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.wear.widget.WearableRecyclerView

import com.eltetor.zhshop.api.CardStyleManager
import com.eltetor.zhshop.api.FontSizeManager
import com.eltetor.zhshop.api.LeaderboardPrefManager
import com.eltetor.zhshop.api.ListStyleManager
import com.eltetor.zhshop.widget.BackgroundStyleManager
import com.eltetor.zhshop.widget.SpringToast

class SettingsActivity : BaseActivity() {

    private lateinit var recyclerView: WearableRecyclerView
    /**
     * Assigned in setupRecyclerView from onCreate, so onResume checks isInitialized before
     * touching it.
     */
    private lateinit var adapter: SettingsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        
        recyclerView = findViewById(R.id.settingsRecyclerView)
        setupRecyclerView()
    }

    override fun onResume() {
        super.onResume()
        // Any Throwable from restyling is swallowed, so a styling failure leaves the current look
        // in place and the row refresh below still runs.
        try {
            ListStyleManager.applyToRecyclerView(this, recyclerView)
        } catch (_: Throwable) {}
        try {
            val content = findViewById<android.view.View>(android.R.id.content)
            if (content != null) {
                CardStyleManager.applyToViewTree(content)
            }
        } catch (_: Throwable) {}
        if (::adapter.isInitialized) {
            // Rebuilding every row picks up values changed elsewhere, such as the font scale name
            // set in FontSizeActivity.
            adapter.updateItems(buildSettingsItems())
        }
    }

    private fun setupRecyclerView() {
        ListStyleManager.applyToRecyclerView(this, recyclerView)
        // The positions in both lambdas match the order of rows in buildSettingsItems, so adding
        // or reordering a row means changing both when blocks as well.
        adapter = SettingsAdapter(buildSettingsItems(),
            onToggle = { position, isChecked ->
                when (position) {
                    0 -> {
                        // A checked switch selects FLAT and an unchecked one selects WEAR,
                        // matching isFlat for the row's initial state.
                        val newStyle = if (isChecked) ListStyleManager.ScrollStyle.FLAT else ListStyleManager.ScrollStyle.WEAR
                        ListStyleManager.setStyle(this, newStyle)
                        adapter.updateItem(position, isChecked)
                        // Reapplied right after saving, so this list changes scroll style without
                        // waiting for the next onResume.
                        ListStyleManager.applyToRecyclerView(this, recyclerView)
                    }
                    1 -> {
                        // Checked means GOOGLE and unchecked means CLASSIC, matching isGoogle for
                        // the row's initial state.
                        val newStyle = if (isChecked) CardStyleManager.CardStyle.GOOGLE else CardStyleManager.CardStyle.CLASSIC
                        CardStyleManager.setStyle(this, newStyle)
                        adapter.updateItem(position, isChecked)
                        try {
                            val content = findViewById<android.view.View>(android.R.id.content)
                            if (content != null) {
                                CardStyleManager.applyToViewTree(content)
                            }
                        } catch (_: Throwable) {}
                        // Forces every row to rebind, not only the toggled one, after the view
                        // tree has been restyled.
                        adapter.notifyDataSetChanged()
                    }
                    2 -> {
                        BackgroundStyleManager.setAmbientStreamEnabled(this, isChecked)
                        adapter.updateItem(position, isChecked)
                    }
                    3 -> {
                        BackgroundStyleManager.setGestureStreamEnabled(this, isChecked)
                        adapter.updateItem(position, isChecked)
                    }
                    4 -> {
                        LeaderboardPrefManager.setHomeLeaderboardEnabled(this, isChecked)
                        adapter.updateItem(position, isChecked)
                    }
                }
            },
            onClick = { position, _ ->
                when (position) {
                    // Only the two CLICK rows react here, and the second callback argument is
                    // ignored.
                    5 -> {
                        // 跳转至独立的字号调节二级页面
                        startActivity(Intent(this, FontSizeActivity::class.java))
                    }
                    6 -> {
                        // 跳转至独立的工具栏自定义二级设置页
                        startActivity(Intent(this, ToolbarCustomizeActivity::class.java))
                    }
                }
            }
        )
        recyclerView.adapter = adapter
    }

    private fun buildSettingsItems(): List<SettingsItem> {
        // Every stored value is read fresh on each call, so the rows always mirror current
        // preferences.
        val isFlat = ListStyleManager.isFlat(this)
        val isGoogle = CardStyleManager.isGoogle(this)
        val isAmbientStream = BackgroundStyleManager.isAmbientStreamEnabled(this)
        val isGestureStream = BackgroundStyleManager.isGestureStreamEnabled(this)
        val isHomeLeaderboard = LeaderboardPrefManager.isHomeLeaderboardEnabled(this)
        // Only the scale's display name is shown in the row, for example the name that
        // getScaleDisplayName returns for 1.0.
        val currentScale = FontSizeManager.getFontScale(this)
        return listOf(
            SettingsItem(
                "普通滚动样式",
                "开启后所有页面列表切换为手机常见的直线滚动；关闭恢复 WearOS 曲线缩放滚动",
                isChecked = isFlat,
                type = SettingType.SWITCH
            ),
            SettingsItem(
                "谷歌风格卡片",
                "开启后所有页面卡片切换为谷歌风格的大圆角无框样式（操场形）；关闭恢复原始圆角带框样式",
                isChecked = isGoogle,
                type = SettingType.SWITCH
            ),
            SettingsItem(
                "流光动态背景",
                "深邃黑曜石天幕搭配有机流体极光漫射，低频呼吸律动，纯净深邃",
                isChecked = isAmbientStream,
                type = SettingType.SWITCH
            ),
            SettingsItem(
                "手势光感交互",
                "手指在屏幕滑动时产生粘滞流体光晕、同心柔光涟漪与流萤微粒",
                isChecked = isGestureStream,
                type = SettingType.SWITCH
            ),
            SettingsItem(
                "首页排行榜板块",
                "开启后在首页显示排行榜微型预览小板块；关闭后首页不展示该板块，更加精简高效",
                isChecked = isHomeLeaderboard,
                type = SettingType.SWITCH
            ),
            SettingsItem(
                "字号大小调节",
                "支持 85% ~ 140% 多档位自适应缩放，全界面排版统一生效",
                type = SettingType.CLICK,
                value = FontSizeManager.getScaleDisplayName(currentScale)
            ),
            SettingsItem(
                "自定义顶部工具栏",
                "自由更换工具栏图标图案、拖拽排序及调整显隐开关",
                type = SettingType.CLICK,
                value = "去定制"
            )
        )
    }

    /**
     * Builds a dialog with one option row per supported scale and a live preview, and saves
     * nothing until Apply is pressed.
     */
    private fun showFontSizeDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_font_size, null)
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        // The transparent window lets the inflated layout's own background be the only visible
        // frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // 控件引用
        val cardPreview = dialogView.findViewById<View>(R.id.cardPreview)
        val tvCurrentScaleBadge = dialogView.findViewById<TextView>(R.id.tvCurrentScaleBadge)
        val tvPreviewTitle = dialogView.findViewById<TextView>(R.id.tvPreviewTitle)
        val tvPreviewSubtitle = dialogView.findViewById<TextView>(R.id.tvPreviewSubtitle)
        val tvPreviewBody = dialogView.findViewById<TextView>(R.id.tvPreviewBody)
        val optionsContainer = dialogView.findViewById<LinearLayout>(R.id.optionsContainer)
        val btnCancel = dialogView.findViewById<TextView>(R.id.btnCancel)
        val btnApply = dialogView.findViewById<TextView>(R.id.btnApply)

        // 样式自适应（支持谷歌风格圆角）
        CardStyleManager.apply(cardPreview)
        CardStyleManager.apply(btnCancel)
        CardStyleManager.apply(btnApply)

        // Shared by the option click handlers, refreshOptionViews and the Apply handler. Its
        // starting value is the stored scale.
        var selectedScale = FontSizeManager.getFontScale(this)

        // 渲染预览与同步选中态的函数
        fun updatePreview(scale: Float) {
            tvCurrentScaleBadge.text = FontSizeManager.getScaleDisplayName(scale)
            // The base sizes of 15 and 12 sp are multiplied by the scale, so a scale of 1.2 gives
            // 18 sp for the title and 14.4 sp for the other two.
            tvPreviewTitle.textSize = 15f * scale
            tvPreviewSubtitle.textSize = 12f * scale
            tvPreviewBody.textSize = 12f * scale
        }

        // Each option view is kept with its scale, so refreshOptionViews can decide which one is
        // selected.
        val optionViewsList = mutableListOf<Pair<Float, View>>()

        fun refreshOptionViews() {
            for ((scale, view) in optionViewsList) {
                // A float tolerance is used instead of equality, so a stored 1.1 read back as
                // 1.0999 still highlights the 1.1 option.
                val isSelected = Math.abs(scale - selectedScale) < 0.03f
                val indicator = view.findViewById<View>(R.id.viewRadioIndicator)
                val title = view.findViewById<TextView>(R.id.tvOptionTitle)

                if (isSelected) {
                    // The card style is checked on every refresh, so selected and unselected
                    // backgrounds follow the current Google or classic setting.
                    view.setBackgroundResource(
                        if (CardStyleManager.isGoogle(this)) R.drawable.bg_glass_card_selected_google
                        else R.drawable.bg_glass_card_selected
                    )
                    indicator.visibility = View.VISIBLE
                    title.setTextColor(getResources().getColor(R.color.primary, theme))
                } else {
                    view.setBackgroundResource(
                        if (CardStyleManager.isGoogle(this)) R.drawable.bg_glass_card_google
                        else R.drawable.bg_glass_card
                    )
                    indicator.visibility = View.GONE
                    title.setTextColor(getResources().getColor(R.color.text_primary, theme))
                }
            }
        }

        // 动态渲染列表
        optionsContainer.removeAllViews()
        val inflater = LayoutInflater.from(this)
        for (scaleValue in FontSizeManager.SUPPORTED_SCALES) {
            // Inflated with attachToRoot false so the container's layout params apply, then added
            // explicitly below.
            val optionView = inflater.inflate(R.layout.item_font_size_option, optionsContainer, false)
            val title = optionView.findViewById<TextView>(R.id.tvOptionTitle)
            val desc = optionView.findViewById<TextView>(R.id.tvOptionDesc)
            
            title.text = FontSizeManager.getScaleDisplayName(scaleValue)
            desc.text = FontSizeManager.getScaleDescription(scaleValue)
            
            // A tap only changes the preview and the highlight. The stored scale is untouched
            // until Apply.
            optionView.setOnClickListener {
                selectedScale = scaleValue
                updatePreview(selectedScale)
                refreshOptionViews()
            }
            CardStyleManager.apply(optionView)
            optionViewsList.add(scaleValue to optionView)
            optionsContainer.addView(optionView)
        }

        // 初始化预览效果
        updatePreview(selectedScale)
        // The first render highlights the stored scale before the user touches anything.
        refreshOptionViews()

        btnCancel.setOnClickListener {
            // Cancel discards selectedScale, because nothing has been written yet.
            dialog.dismiss()
        }

        btnApply.setOnClickListener {
            dialog.dismiss()
            // The scale is saved before recreate, so the rebuilt activity reads the new value.
            FontSizeManager.setFontScale(this, selectedScale)
            SpringToast.show(this, "字号已更新为: ${FontSizeManager.getScaleDisplayName(selectedScale)}")
            
            // 重启当前 Activity 以应用新的字号
            recreate()
        }

        dialog.show()
    }
}
