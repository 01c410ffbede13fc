package com.eltetor.zhshop

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.eltetor.zhshop.api.AuthManager
import com.eltetor.zhshop.api.ListStyleManager

/**
 * 首次启动引导：隐私协议 → 列表样式与通知 → 登录 → 完成。
 * 未同意协议不能继续；完成后写入 app_settings_prefs / onboarding_completed 并回到 MainActivity。
 */
class OnboardingActivity : BaseActivity() {

    private lateinit var viewPager: ViewPager
    private lateinit var pages: List<View>
    private lateinit var dots: List<View>
    private lateinit var agreeCheckBox: CheckBox
    private lateinit var notifStatusText: TextView

    private val requestNotificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { updateNotificationStatus() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        viewPager = findViewById(R.id.viewPager)
        dots = listOf(R.id.dot0, R.id.dot1, R.id.dot2, R.id.dot3).map { findViewById(it) }
        pages = listOf(
            R.layout.onboarding_page_privacy,
            R.layout.onboarding_page_style,
            R.layout.onboarding_page_login,
            R.layout.onboarding_page_done
        ).map { layoutInflater.inflate(it, viewPager, false) }
        val (privacy, style, login, done) = pages

        // 第 1 页：同意协议后才能继续
        agreeCheckBox = privacy.findViewById(R.id.agreeCheckBox)
        privacy.findViewById<View>(R.id.agreeCheckLayout).setOnClickListener { agreeCheckBox.toggle() }
        privacy.findViewById<View>(R.id.btnAgreeContinue).setOnClickListener { viewPager.currentItem = 1 }

        // 第 2 页：列表样式（ListStyleManager 读取）与通知权限
        val radioFlat = style.findViewById<RadioButton>(R.id.radioFlat)
        val radioWear = style.findViewById<RadioButton>(R.id.radioWear)
        val choose = { chosen: ListStyleManager.ScrollStyle ->
            ListStyleManager.setStyle(this, chosen)
            radioFlat.isChecked = chosen == ListStyleManager.ScrollStyle.FLAT
            radioWear.isChecked = chosen == ListStyleManager.ScrollStyle.WEAR
        }
        choose(ListStyleManager.getStyle(this))
        style.findViewById<View>(R.id.optionFlat).setOnClickListener { choose(ListStyleManager.ScrollStyle.FLAT) }
        style.findViewById<View>(R.id.optionWear).setOnClickListener { choose(ListStyleManager.ScrollStyle.WEAR) }
        notifStatusText = style.findViewById(R.id.notifStatusText)
        updateNotificationStatus()
        style.findViewById<View>(R.id.optionNotification).setOnClickListener {
            if (!notificationsAllowed()) requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        style.findViewById<View>(R.id.btnStyleNext).setOnClickListener { viewPager.currentItem = 2 }

        // 第 3 页：登录（可跳过）
        login.findViewById<View>(R.id.loginButton).setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
        }
        login.findViewById<View>(R.id.btnSkip).setOnClickListener { viewPager.currentItem = 3 }

        // 第 4 页：完成
        done.findViewById<View>(R.id.btnConfirm).setOnClickListener {
            getSharedPreferences("app_settings_prefs", MODE_PRIVATE).edit()
                .putBoolean("onboarding_completed", true).apply()
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        viewPager.adapter = object : PagerAdapter() {
            override fun getCount() = pages.size
            override fun isViewFromObject(view: View, obj: Any) = view === obj
            override fun instantiateItem(container: ViewGroup, position: Int): Any =
                pages[position].also { container.addView(it) }
            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)
        }
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // 滑动也不能越过协议页
                if (position > 0 && !agreeCheckBox.isChecked) {
                    Toast.makeText(this@OnboardingActivity, "请先阅读并同意用户协议与隐私政策", Toast.LENGTH_SHORT).show()
                    viewPager.currentItem = 0
                    return
                }
                dots.forEachIndexed { i, dot ->
                    dot.setBackgroundResource(if (i == position) R.drawable.bg_indicator_active else R.drawable.bg_indicator_inactive)
                }
                if (position == 3) showSummary(done)
            }
        })
    }

    private fun notificationsAllowed() = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    private fun updateNotificationStatus() {
        notifStatusText.text = if (notificationsAllowed()) "已开启" else "点按开启"
    }

    private fun showSummary(done: View) {
        AuthManager(this).getCachedUsername()?.takeIf { AuthManager(this).getAccessToken() != null }?.let {
            done.findViewById<TextView>(R.id.txtWelcome).text = "欢迎，$it"
        }
        val styleName = if (ListStyleManager.isFlat(this)) "平铺" else "滚轮"
        done.findViewById<TextView>(R.id.txtSetupDone).text =
            "设置完成 · 列表样式：$styleName · 通知：${notifStatusText.text}"
    }

    /** 首个界面，身后没有可返回的页面 */
    override fun isSwipeBackEnabled(): Boolean = false
}
