/*
 * Shows a ring of eight docks around a center title, animates it in, lets a tap select an entry
 * and lets a long press leave the screen. onViewCreated binds the views and hides them. It then
 * posts the sizing work so it runs after the root has been measured, and that step starts the
 * enter animation. Selecting an entry writes its label and subtitle into the center texts, scales
 * up the chosen dock and resets the others. The glow's endless breathing loop checks _binding
 * before each step, so it stops once onDestroyView clears it.
 */
package com.eltetor.zhshop.ui.showcase

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.eltetor.zhshop.R
import com.eltetor.zhshop.databinding.FragmentCircleShowcaseBinding

class CircleShowcaseFragment : Fragment() {

    private var _binding: FragmentCircleShowcaseBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so callbacks that can run late
     * test _binding instead.
     */
    private val binding get() = _binding!!

    // 在 onViewCreated 中填充
    private lateinit var docks: List<FrameLayout>
    /**
     * docks, iconTexts and entries are matched by index in the init loop and in selectEntry, so
     * all three must stay the same length (eight).
     */
    private lateinit var iconTexts: List<TextView>

    /**
     * char fills the dock icon, label goes to the center subtitle and subtitle goes to the center
     * hint.
     */
    private data class DockEntry(val label: String, val char: String, val subtitle: String)

    private val entries = listOf(
        DockEntry("首页", "首", "应用商店入口"),
        DockEntry("分类", "类", "应用分类浏览"),
        DockEntry("搜索", "搜", "快速搜索应用"),
        DockEntry("上传", "传", "上传你的应用"),
        DockEntry("论坛", "坛", "社区讨论交流"),
        DockEntry("清单", "单", "应用清单广场"),
        DockEntry("通知", "讯", "消息通知中心"),
        DockEntry("设置", "置", "应用设置中心")
    )

    private var selectedIndex = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentCircleShowcaseBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The dock views are looked up by id inside clDock rather than read as binding fields.
        docks = listOf(
            binding.clDock.findViewById(R.id.dock0),
            binding.clDock.findViewById(R.id.dock1),
            binding.clDock.findViewById(R.id.dock2),
            binding.clDock.findViewById(R.id.dock3),
            binding.clDock.findViewById(R.id.dock4),
            binding.clDock.findViewById(R.id.dock5),
            binding.clDock.findViewById(R.id.dock6),
            binding.clDock.findViewById(R.id.dock7)
        )
        iconTexts = listOf(
            binding.clDock.findViewById(R.id.tvIcon0),
            binding.clDock.findViewById(R.id.tvIcon1),
            binding.clDock.findViewById(R.id.tvIcon2),
            binding.clDock.findViewById(R.id.tvIcon3),
            binding.clDock.findViewById(R.id.tvIcon4),
            binding.clDock.findViewById(R.id.tvIcon5),
            binding.clDock.findViewById(R.id.tvIcon6),
            binding.clDock.findViewById(R.id.tvIcon7)
        )

        // 初始隐藏所有 dock
        docks.forEach { dock ->
            dock.alpha = 0f
            // 0.4 is the starting scale that the staggered enter animation grows each dock from.
            dock.scaleX = 0.4f
            dock.scaleY = 0.4f
        }
        // These views start transparent, and playEnterAnimation fades them to their target alpha.
        binding.tvCenterSubtitle.alpha = 0f
        binding.tvCenterHint.alpha = 0f
        binding.ivCenterGlow.alpha = 0f
        binding.tvCenterTitle.alpha = 0f
        binding.circleContainer.alpha = 0f
        // 0.7 matches the scale that playExitAnimation shrinks the container back to.
        binding.circleContainer.scaleX = 0.7f
        binding.circleContainer.scaleY = 0.7f

        // 等待布局尺寸确定后设置 circleRadius 和元素大小
        binding.circleContainer.post {
            // The square side is the smaller root dimension in pixels, so a 1080×2200 root gives
            // 1080.
            val containerSize = minOf(binding.root.width, binding.root.height)

            // 让 circleContainer 变为正方形
            val lp = binding.circleContainer.layoutParams
            lp.width = containerSize
            lp.height = containerSize
            binding.circleContainer.layoutParams = lp

            // The ring paddings are fractions of the side; for 1080 this gives an outer padding of
            // 19 px and a middle padding of 43 px.
            val outerPadding = (containerSize * 0.018f).toInt()
            binding.ivRingOuter.setPadding(outerPadding, outerPadding, outerPadding, outerPadding)
            val midPadding = (containerSize * 0.040f).toInt()
            binding.ivRingMid.setPadding(midPadding, midPadding, midPadding, midPadding)

            // The docks orbit at 33% of the side, which is 356 px for a 1080 px side.
            val radius = (containerSize * 0.330f).toInt()
            applyDockRadius(radius)

            // The dock size is 15.5% of the side, clamped to 48..72 px: 1080 gives 167, clamped to
            // 72, and 300 gives 46, raised to 48.
            val dockSize = (containerSize * 0.155f).toInt().coerceIn(48, 72)
            docks.forEach { dock ->
                val dLp = dock.layoutParams
                dLp.width = dockSize
                dLp.height = dockSize
                dock.layoutParams = dLp
            }

            // 所有尺寸确定后再播放入场动画
            playEnterAnimation()
        }

        // 初始化图标文字
        entries.forEachIndexed { index, entry ->
            iconTexts[index].text = entry.char
            // Each listener captures its own loop index, so a tap selects that dock's entry with
            // animation.
            docks[index].setOnClickListener { selectEntry(index) }
        }

        // 长按中心文字或光晕退出
        binding.tvCenterTitle.setOnLongClickListener { playExitAnimation(); true }
        // Both handlers return true, so the long press is consumed and is not also treated as a
        // click.
        binding.ivCenterGlow.setOnLongClickListener { playExitAnimation(); true }

        // 默认选中第一个
        selectEntry(0, animate = false)
    }

    /**
     * The cast requires each dock to be a direct child of a ConstraintLayout positioned by circle
     * constraint; reassigning the params requests a relayout.
     */
    private fun applyDockRadius(radius: Int) {
        docks.forEach { dock ->
            val lp = dock.layoutParams as ConstraintLayout.LayoutParams
            lp.circleRadius = radius
            dock.layoutParams = lp
        }
    }

    /**
     * index must be within entries, or entries[index] throws. animate=false sets scales directly,
     * which is used for the first selection before any layout pass.
     */
    private fun selectEntry(index: Int, animate: Boolean = true) {
        selectedIndex = index
        val entry = entries[index]

        // 更新中心文字
        binding.tvCenterSubtitle.text = entry.label
        binding.tvCenterHint.text = entry.subtitle

        // 高亮选中图标，取消其他
        docks.forEachIndexed { i, dock ->
            val text = iconTexts[i]
            if (i == index) {
                if (animate) {
                    // The chosen dock grows to 1.18 over 220 ms with a slight overshoot, while the
                    // others ease back to 1.
                    dock.animate().scaleX(1.18f).scaleY(1.18f).setDuration(220)
                        .setInterpolator(OvershootInterpolator(0.8f)).start()
                } else {
                    dock.scaleX = 1.18f; dock.scaleY = 1.18f
                }
                text.setTextColor(Color.parseColor("#FFFF6B6B"))
            } else {
                if (animate) {
                    dock.animate().scaleX(1f).scaleY(1f).setDuration(220).start()
                } else {
                    dock.scaleX = 1f; dock.scaleY = 1f
                }
                // 0xFFFFFFFF is a Long literal in Kotlin, so toInt() turns it into the signed ARGB
                // Int that setTextColor takes.
                text.setTextColor(0xFFFFFFFF.toInt())
            }
        }

        // 中心副标题跳动动画
        if (animate) {
            // The subtitle squashes to 0.85 in 80 ms, and then the end action springs it back to 1
            // over 180 ms, 260 ms in all.
            binding.tvCenterSubtitle.animate()
                .scaleX(0.85f).scaleY(0.85f).setDuration(80)
                .withEndAction {
                    binding.tvCenterSubtitle.animate()
                        .scaleX(1f).scaleY(1f).setDuration(180)
                        .setInterpolator(OvershootInterpolator(1.2f))
                        .start()
                }.start()
        }
    }

    /**
     * All animators start together and are staggered only by their delays: container 0, title 180,
     * glow 220, subtitle 360, hint 480, and dock i at 280+55·i ms, so dock 7 finishes at
     * 665+360=1025 ms.
     */
    private fun playEnterAnimation() {
        // 圆盘容器弹出
        binding.circleContainer.animate()
            .alpha(1f).scaleX(1f).scaleY(1f)
            .setDuration(420)
            .setInterpolator(OvershootInterpolator(0.7f))
            .start()

        // 中心图标缓慢出现
        binding.tvCenterTitle.animate()
            .alpha(1f).scaleX(1f).scaleY(1f)
            .setStartDelay(180).setDuration(420)
            .setInterpolator(OvershootInterpolator(1.2f))
            .start()

        // 光晕渐显，结束后开始呼吸
        binding.ivCenterGlow.animate()
            .alpha(1f)
            .setStartDelay(220).setDuration(600)
            .withEndAction { startGlowBreath() }
            .start()

        // 副标题和提示淡入
        binding.tvCenterSubtitle.animate()
            .alpha(1f)
            .setStartDelay(360).setDuration(300)
            .start()
        // The hint settles at 0.55 alpha, so it stays dimmer than the subtitle.
        binding.tvCenterHint.animate()
            .alpha(0.55f)
            .setStartDelay(480).setDuration(300)
            .start()

        // 8个图标依次淡入弹出
        docks.forEachIndexed { i, dock ->
            dock.animate()
                .alpha(1f).scaleX(1f).scaleY(1f)
                .setStartDelay(280L + i * 55L)
                .setDuration(360)
                .setInterpolator(OvershootInterpolator(0.9f))
                .start()
        }
    }

    /**
     * Each cycle swells the glow to 1.15 and fades it to 0.7 over 1400 ms, then returns it over
     * 1400 ms and calls itself again, repeating every 2800 ms.
     */
    private fun startGlowBreath() {
        if (_binding == null) return
        binding.ivCenterGlow.animate()
            .scaleX(1.15f).scaleY(1.15f).alpha(0.7f)
            .setDuration(1400)
            .withEndAction {
                if (_binding == null) return@withEndAction
                binding.ivCenterGlow.animate()
                    .scaleX(1f).scaleY(1f).alpha(1f)
                    .setDuration(1400)
                    .withEndAction { startGlowBreath() }
                    .start()
            }.start()
    }

    /**
     * Reverses the container's entry by shrinking it to 0.7 and fading it out in 280 ms, then
     * navigates up from the end action.
     */
    private fun playExitAnimation() {
        binding.circleContainer.animate()
            .alpha(0f).scaleX(0.7f).scaleY(0.7f)
            .setDuration(280)
            .withEndAction {
                findNavController().navigateUp()
            }
            .start()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the view tree, because the fragment can outlive its view.
        _binding = null
    }
}
