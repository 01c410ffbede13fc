/*
 * Lets the user pick a global font scale from a generated list and see it applied to sample text
 * before leaving. onCreate loads the stored scale into selectedScale, binds the views, builds the
 * option rows and sizes the preview. selectedScale is the one piece of shared state: an option
 * tap, the reset button and the apply button each update or save it through FontSizeManager. Each
 * tap redraws every row so the highlight moves, then resizes the preview.
 */
package com.eltetor.zhshop

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.eltetor.zhshop.api.CardStyleManager
import com.eltetor.zhshop.api.FontSizeManager
import com.eltetor.zhshop.widget.SpringToast

/**
 * 全局字号设置界面
 * - 顶栏返回按钮 + "恢复默认" 按钮
 * - 当前选中字号胶囊标签指示
 * - 实时预览卡片
 * - 字号选项（列表形式）
 * - "确定"按钮应用并关闭
 */
class FontSizeActivity : BaseActivity() {

    private lateinit var tvCurrentScaleBadge: TextView
    private lateinit var tvPreviewTitle: TextView
    private lateinit var tvPreviewSubtitle: TextView
    private lateinit var tvPreviewBody: TextView
    private lateinit var tvPreviewTag1: TextView
    private lateinit var tvPreviewTag2: TextView
    private lateinit var optionsContainer: LinearLayout
    private lateinit var btnBack: ImageView
    private lateinit var btnApply: TextView
    private lateinit var btnResetDefault: TextView

    /**
     * The 1.0 default only lasts until onCreate replaces it with the stored scale; the reset
     * button also uses 1.0.
     */
    private var selectedScale: Float = 1.0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_font_size)

        // 取存储的已选字号
        selectedScale = FontSizeManager.getFontScale(this)

        // This order is required because renderOptions and updateLivePreview read lateinit fields,
        // which throw if accessed before initViews assigns them.
        initViews()
        setupListeners()
        renderOptions()
        updateLivePreview(selectedScale)
    }

    override fun onResume() {
        super.onResume()
        // Card styling is reapplied to the whole content view on every resume, and runCatching
        // discards any exception so a styling failure cannot crash this screen.
        runCatching {
            findViewById<View>(android.R.id.content)?.let { CardStyleManager.applyToViewTree(it) }
        }
    }

    private fun initViews() {
        tvCurrentScaleBadge = findViewById(R.id.tvCurrentScaleBadge)

        tvPreviewTitle = findViewById(R.id.tvPreviewTitle)
        tvPreviewSubtitle = findViewById(R.id.tvPreviewSubtitle)
        tvPreviewBody = findViewById(R.id.tvPreviewBody)
        tvPreviewTag1 = findViewById(R.id.tvPreviewTag1)
        tvPreviewTag2 = findViewById(R.id.tvPreviewTag2)

        optionsContainer = findViewById(R.id.optionsContainer)

        btnBack = findViewById(R.id.btnBack)
        btnApply = findViewById(R.id.btnApply)
        btnResetDefault = findViewById(R.id.btnResetDefault)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }

        btnResetDefault.setOnClickListener {
            // Reset saves and shows a toast right away but keeps the screen open, unlike the apply
            // button.
            selectedScale = 1.0f
            renderOptions()
            updateLivePreview(selectedScale)
            applyScaleAndNotify(selectedScale)
        }

        btnApply.setOnClickListener {
            // This saves the current selection even if it was never changed, then closes the
            // screen.
            applyScaleAndNotify(selectedScale)
            finish()
        }
    }

    /** 应用并弹出提示 */
    private fun applyScaleAndNotify(scale: Float) {
        FontSizeManager.setFontScale(this, scale)
        SpringToast.show(this, "字号已设置为: ${FontSizeManager.getScaleDisplayName(scale)}")
    }

    /**
     * 实时更新预览卡片字号：
     * - 预览大标题  16sp * scale
     * - 预览副标题  12sp * scale
     * - 预览正文卡   12sp * scale
     * - 标签胶囊   10sp * scale
     */
    private fun updateLivePreview(scale: Float) {
        tvCurrentScaleBadge.text = FontSizeManager.getScaleDisplayName(scale)

        // Each base size in sp is multiplied by the scale; at 1.25 the title becomes 16 × 1.25 =
        // 20sp and each tag becomes 12.5sp.
        tvPreviewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f * scale)
        tvPreviewSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f * scale)
        tvPreviewBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f * scale)

        tvPreviewTag1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f * scale)
        tvPreviewTag2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f * scale)
    }

    /**
     * 通过代码直接渲染字号选项项，而不是重复 xml ID 引用
     */
    private fun renderOptions() {
        // Old rows are cleared first because this runs after every selection and would otherwise
        // append duplicate rows.
        optionsContainer.removeAllViews()
        val inflater = LayoutInflater.from(this)
        val isGoogle = CardStyleManager.isGoogle(this)

        for (scale in FontSizeManager.SUPPORTED_SCALES) {
            // Passing false for attachToRoot gives the row layout params from the container
            // without attaching it; the row is added explicitly at the end of the loop.
            val view = inflater.inflate(R.layout.item_font_size_option, optionsContainer, false)

            val optionRoot = view.findViewById<LinearLayout>(R.id.optionRoot)
            val viewRadioIndicator = view.findViewById<View>(R.id.viewRadioIndicator)
            val tvOptionTitle = view.findViewById<TextView>(R.id.tvOptionTitle)
            val tvOptionDesc = view.findViewById<TextView>(R.id.tvOptionDesc)
            val tvOptionBadge = view.findViewById<TextView>(R.id.tvOptionBadge)

            // Floats are compared with a 0.03 tolerance instead of ==, so a stored 1.24 still
            // matches a 1.25 option (difference 0.01).
            val isSelected = Math.abs(scale - selectedScale) < 0.03f

            tvOptionTitle.text = FontSizeManager.getScaleDisplayName(scale)
            tvOptionDesc.text = FontSizeManager.getScaleDescription(scale)

            // 专属小角标
            when {
                // Branches are checked in order; only scales within 0.03 of 1.0 or 1.25 get a
                // badge, and all others use GONE so the badge takes no space.
                Math.abs(scale - 1.0f) < 0.03f -> {
                    tvOptionBadge.visibility = View.VISIBLE
                    tvOptionBadge.text = "推荐"
                }
                Math.abs(scale - 1.25f) < 0.03f -> {
                    tvOptionBadge.visibility = View.VISIBLE
                    tvOptionBadge.text = "手表适配"
                }
                else -> {
                    tvOptionBadge.visibility = View.GONE
                }
            }

            // 视觉渲染反馈
            if (isSelected) {
                // isGoogle is read once per render and picks one of two drawable sets for both
                // selected and unselected rows.
                optionRoot.setBackgroundResource(
                    if (isGoogle) R.drawable.bg_glass_card_selected_google
                    else R.drawable.bg_glass_card_selected
                )
                viewRadioIndicator.setBackgroundResource(R.drawable.bg_circle_primary)
                tvOptionTitle.setTextColor(getColor(R.color.primary))
            } else {
                optionRoot.setBackgroundResource(
                    if (isGoogle) R.drawable.bg_card_google
                    else R.drawable.bg_glass_card
                )
                viewRadioIndicator.setBackgroundResource(R.drawable.bg_indicator_inactive)
                tvOptionTitle.setTextColor(getColor(R.color.text_primary))
            }

            // 监听触发与预览刷新
            optionRoot.setOnClickListener {
                // Each lambda captures its own loop scale, and renderOptions discards this clicked
                // row and builds fresh ones.
                selectedScale = scale
                renderOptions()
                // After the preview update, the tap is also saved at once without a toast, so
                // leaving with back keeps the tapped scale.
                updateLivePreview(selectedScale)
                // 点击单项后就立即预览切换效果（实时同步到全局管理）
                FontSizeManager.setFontScale(this, selectedScale)
            }

            optionsContainer.addView(view)
        }
    }
}
