package com.eltetor.zhshop

import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import com.eltetor.zhshop.api.AuthManager
import com.eltetor.zhshop.widget.BackgroundStyleManager

/**
 * 论坛中心（版块列表第一项“每日签到 · 积分 · 勋章”）：显示当前账号的论坛积分、连续签到天数和勋章，
 * 数据取自 /auth/me 的 stats 与 badges。
 */
class ForumCenterActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forum_center)
        BackgroundStyleManager.apply(this, BackgroundStyleManager.BgMode.FORUM)

        val points = findViewById<TextView>(R.id.tvTotalPoints)
        val streak = findViewById<TextView>(R.id.tvStreak)
        val badges = findViewById<TextView>(R.id.tvBadgesSummary)
        AuthManager(this).fetchCurrentUser({ user ->
            runOnUiThread {
                points.text = "论坛积分：${user.stats?.forumPoints ?: 0}"
                streak.text = "已连续签到 ${user.stats?.checkinStreak ?: 0} 天"
                badges.text = user.badges.orEmpty().joinToString(" · ") { it.name }.ifEmpty { "暂无勋章" }
            }
        }, { msg ->
            runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
        })
    }
}
