/*
 * Runs a 30-second whack-a-mole game inside an expanded custom notification showing a 3×3 grid,
 * hosted by a foreground service. Intents arriving in onStartCommand drive it: start, cell click,
 * restart and stop. They come from launch or from the PendingIntents attached to each cell and to
 * the action button. Two main-looper runnables share the mutable game state: one places a new
 * target at shrinking intervals, the other refreshes the countdown each second, and both end the
 * game once 30 s have elapsed. Most state changes finish by rebuilding the whole RemoteViews and
 * re-posting the notification under the same ID, while the best score is kept in
 * SharedPreferences.
 */
package com.eltetor.zhshop

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat

/**
 * 通知栏打地鼠小游戏 Service
 *
 * 运行在前台 Service 中，使用 DecoratedCustomViewStyle Notification 承载 RemoteViews，
 * 在通知栏展示一个 3×3 的打地鼠网格。
 */
class NotificationGameService : Service() {

    // --- 游戏状态 ---
    private var combo = 0
    /**
     * Peak combo of the current run; it is raised on hits and cleared only by resetGame.
     */
    private var maxCombo = 0
    private var isGameOver = false
    /**
     * Set only in endGame when the score strictly beats the stored best; it selects the
     * celebratory game-over text.
     */
    private var isNewRecord = false
    /**
     * Zero means no run has started, which makes buildRemoteViews show the full duration instead
     * of a countdown.
     */
    private var gameStartTime = 0L
    /**
     * Guards startForeground so it runs once; stopGame clears it along with cancelling the
     * notification.
     */
    private var foregroundStarted = false

    // 当前激活的地鼠
    private var activeCellIndex = -1
    /**
     * An index of -1 means no target is on the board; hits and endGame both clear it.
     */
    private var activeCellType: CellType = CellType.EMPTY

    // 点击反馈（命中/炸弹标记）
    private var feedbackCellIndex = -1
    /**
     * The hit or bomb marker stays on its cell until the next spawn clears it.
     */
    private var feedbackCellType: CellType = CellType.EMPTY

    // 写入 SharedPreferences 的最高分
    private var highScore = 0

    /**
     * Both runnables and onStartCommand run on the main thread, so the game fields are only
     * touched from that one thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    // --- 地鼠生成逻辑 ---
    private val moleSpawnRunnable = object : Runnable {
        // This reschedules itself with a computed interval, but handleCellClick also cancels it
        // and reposts it early after any successful tap.
        override fun run() {
            if (isGameOver) return
            val elapsed = SystemClock.elapsedRealtime() - gameStartTime
            if (elapsed >= GAME_DURATION_MS) {
                endGame()
                return
            }

            // 速度递增：从 1100ms 缩短到 650ms
            val progress = (elapsed.toFloat() / GAME_DURATION_MS).coerceIn(0f, 1f)
            val baseSpeed = 1100L
            // Example: at 15,000 ms elapsed, progress is 0.5, so the interval is 1100 − 225 = 875
            // ms; near the end it approaches 650 ms.
            val interval = (baseSpeed - 450f * progress).toLong()

            // 选择随机格子（不连续两次相同）
            var newCell: Int
            // The draw is retried until it differs from the previous cell; on the first spawn
            // activeCellIndex is -1, so any cell is accepted.
            do {
                newCell = (0..8).random()
            } while (newCell == activeCellIndex && (0..8).toList().size > 1)
            activeCellIndex = newCell

            // 随机地鼠类型：70% 普通, 15% 金星, 15% 炸弹
            val roll = (1..100).random()
            activeCellType = when {
                roll <= 70 -> CellType.MOLE
                roll <= 85 -> CellType.GOLDEN
                else -> CellType.BOMB
            }

            // 清除反馈状态
            feedbackCellIndex = -1
            feedbackCellType = CellType.EMPTY

            updateNotification()
            // An untapped target is simply replaced here, so a missed mole costs neither points
            // nor combo.
            handler.postDelayed(this, interval)
        }
    }

    // --- 游戏结束检查 ---
    private val tickRunnable = object : Runnable {
        // Keeps the countdown moving once per second even when the spawn interval is longer than a
        // second.
        override fun run() {
            if (isGameOver) return
            val elapsed = SystemClock.elapsedRealtime() - gameStartTime
            if (elapsed >= GAME_DURATION_MS) {
                endGame()
                return
            }
            // 更新通知栏倒计时显示
            updateNotification()
            handler.postDelayed(this, 1000L)
        }
    }

    // --- Service 生命周期 ---
    override fun onCreate() {
        super.onCreate()
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The best score is read once per service instance and afterwards updated only in memory
        // and in endGame.
        highScore = prefs.getInt(KEY_HIGH_SCORE, 0)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The channel has to exist before startForeground posts into it on Android O and later.
        ensureChannel()

        // launch uses startForegroundService, which requires startForeground soon after; doing it
        // on the first command of any action meets that.
        if (!foregroundStarted) {
            startForeground(NOTIFICATION_ID, buildGameNotification())
            foregroundStarted = true
        }

        // A null intent or an unknown action falls through, only keeping the foreground
        // notification in place.
        when (intent?.action) {
            ACTION_START -> startGame()
            ACTION_CELL_CLICK -> {
                val cellIndex = intent.getIntExtra(EXTRA_CELL_INDEX, -1)
                // A missing extra yields -1 and is ignored together with any other index outside
                // the grid.
                if (cellIndex in 0..8) handleCellClick(cellIndex)
            }
            ACTION_RESTART -> {
                // Resetting first clears the score and combo, which startGame alone does only when
                // the previous run has ended.
                resetGame()
                startGame()
            }
            ACTION_STOP -> {
                stopGame()
                // onDestroy removes the handler callbacks again after stopSelf, so nothing keeps
                // posting once the service is gone.
                stopSelf()
                return START_NOT_STICKY
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(moleSpawnRunnable)
        handler.removeCallbacks(tickRunnable)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // --- 游戏控制 ---
    private fun startGame() {
        // Sending ACTION_START mid-game keeps the score and combo but restarts the clock.
        if (isGameOver) resetGame()
        gameStartTime = SystemClock.elapsedRealtime()
        isGameOver = false
        isNewRecord = false
        // Removing the callbacks before posting prevents two copies of each runnable from looping
        // at the same time.
        handler.removeCallbacks(moleSpawnRunnable)
        handler.removeCallbacks(tickRunnable)
        // The first target appears immediately, and the first countdown tick comes one second
        // later.
        handler.post(moleSpawnRunnable)
        handler.postDelayed(tickRunnable, 1000)
        updateNotification()
    }

    private fun stopGame() {
        handler.removeCallbacks(moleSpawnRunnable)
        handler.removeCallbacks(tickRunnable)
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(NOTIFICATION_ID)
        foregroundStarted = false
    }

    private fun resetGame() {
        // Zeroing gameStartTime also makes the display fall back to the full duration.
        score = 0
        combo = 0
        maxCombo = 0
        activeCellIndex = -1
        activeCellType = CellType.EMPTY
        feedbackCellIndex = -1
        feedbackCellType = CellType.EMPTY
        isGameOver = false
        isNewRecord = false
        gameStartTime = 0L
    }

    private var score = 0

    private fun endGame() {
        // Set first so both runnables and handleCellClick bail out from now on.
        isGameOver = true
        activeCellIndex = -1
        activeCellType = CellType.EMPTY
        handler.removeCallbacks(moleSpawnRunnable)
        handler.removeCallbacks(tickRunnable)
        // A tie with the stored best does not count as a record, so isNewRecord stays false.
        if (score > highScore) {
            highScore = score
            isNewRecord = true
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putInt(KEY_HIGH_SCORE, highScore).apply()
        }
        updateNotification()
    }

    // --- 点击处理 ---
    private fun handleCellClick(cellIndex: Int) {
        if (isGameOver) return

        // After a hit the active index is -1, so a second tap on the same cell lands in the miss
        // branch and drops the combo.
        if (cellIndex == activeCellIndex) {
            when (activeCellType) {
                CellType.MOLE -> {
                    combo++
                    if (combo > maxCombo) maxCombo = combo
                    // Example: the third consecutive mole makes combo 3, bonus (3 − 1) × 2 = 4,
                    // and adds 14 points.
                    val bonus = (combo - 1) * 2
                    score += 10 + bonus
                    feedbackCellIndex = cellIndex
                    feedbackCellType = CellType.HIT_SUCCESS
                    activeCellIndex = -1
                    activeCellType = CellType.EMPTY
                    handler.removeCallbacks(moleSpawnRunnable)
                    // Hitting a target brings the next spawn forward to a fixed short delay
                    // instead of waiting out the remaining interval.
                    handler.postDelayed(moleSpawnRunnable, 300)
                }
                CellType.GOLDEN -> {
                    combo += 2
                    if (combo > maxCombo) maxCombo = combo
                    // Example: a golden hit taking combo from 1 to 3 gives bonus 6, adding 36
                    // points.
                    val bonus = (combo - 1) * 3
                    score += 30 + bonus
                    feedbackCellIndex = cellIndex
                    feedbackCellType = CellType.HIT_SUCCESS
                    activeCellIndex = -1
                    activeCellType = CellType.EMPTY
                    handler.removeCallbacks(moleSpawnRunnable)
                    handler.postDelayed(moleSpawnRunnable, 250)
                }
                CellType.BOMB -> {
                    combo = 0
                    // The score is clamped at zero, so 5 points become 0 rather than −5.
                    score = (score - 10).coerceAtLeast(0)
                    feedbackCellIndex = cellIndex
                    feedbackCellType = CellType.HIT_BOMB
                    activeCellIndex = -1
                    activeCellType = CellType.EMPTY
                    handler.removeCallbacks(moleSpawnRunnable)
                    handler.postDelayed(moleSpawnRunnable, 400)
                }
                else -> {}
            }
        } else {
            // 点空 - 重置 combo
            if (combo > 0) combo = 0
        }

        updateNotification()
    }

    // --- RemoteViews 构建 ---
    private fun buildRemoteViews(): RemoteViews {
        val views = RemoteViews(packageName, R.layout.notification_game)

        // 剩余秒数；尚未开始时显示完整时长
        val elapsedSec = if (gameStartTime == 0L) GAME_DURATION_MS / 1000 else {
            val elapsed = SystemClock.elapsedRealtime() - gameStartTime
            ((GAME_DURATION_MS - elapsed) / 1000).coerceAtLeast(0)
        }

        // 历史最高分
        views.setTextViewText(R.id.highScoreText, "🏆 历史最高: $highScore")

        // 分数区域
        if (isGameOver) {
            // A run scoring zero never shows the record message, even with isNewRecord set.
            val scoreText = if (isNewRecord && score > 0) {
                "🎉 刷新纪录！得分 $score"
            } else {
                "🎮 游戏结束 · 得分 $score"
            }
            views.setTextViewText(R.id.scoreText, scoreText)
            views.setTextColor(R.id.scoreText, 0xFFFF4081.toInt())
            views.setTextViewText(R.id.timeText, "0s")
            views.setTextViewText(R.id.btnAction, "🎮 再来一局")
            views.setOnClickPendingIntent(R.id.btnAction, buildRestartIntent())
        } else {
            // The combo label appears from 2 and the cyan score colour from 3.
            val comboStr = if (combo >= 2) " (Combo x$combo 🔥)" else ""
            views.setTextViewText(R.id.scoreText, "⭐ 分数: $score$comboStr")
            views.setTextColor(R.id.scoreText, if (combo >= 3) 0xFF00E5FF.toInt() else 0xFFFFFFFF.toInt())
            views.setTextViewText(R.id.timeText, "⏳ ${elapsedSec}s")
            views.setTextViewText(R.id.btnAction, "🛑 退出")
            views.setOnClickPendingIntent(R.id.btnAction, buildStopIntent())
        }

        // 九宫格
        for (i in 0..8) {
            val cellId = getCellViewId(i)
            val bgDrawable: Int
            val label: String

            // Priority is game over first, then the feedback marker, then the active target, so
            // the marker wins if both indices ever point at one cell.
            if (isGameOver) {
                bgDrawable = R.drawable.bg_game_cell_empty
                label = ""
            } else if (i == feedbackCellIndex) {
                // HIT_BOMB, and any other feedback type, falls into the bomb branch.
                when (feedbackCellType) {
                    CellType.HIT_SUCCESS -> {
                        bgDrawable = R.drawable.bg_game_cell_hit
                        label = "💥"
                    }
                    else -> {
                        bgDrawable = R.drawable.bg_game_cell_bomb
                        label = "❌"
                    }
                }
            } else if (i == activeCellIndex) {
                when (activeCellType) {
                    CellType.MOLE -> {
                        bgDrawable = R.drawable.bg_game_cell_mole
                        label = "🐹"
                    }
                    CellType.GOLDEN -> {
                        bgDrawable = R.drawable.bg_game_cell_gold
                        label = "⭐"
                    }
                    CellType.BOMB -> {
                        bgDrawable = R.drawable.bg_game_cell_bomb
                        label = "💣"
                    }
                    else -> {
                        bgDrawable = R.drawable.bg_game_cell_empty
                        label = ""
                    }
                }
            } else {
                bgDrawable = R.drawable.bg_game_cell_empty
                label = ""
            }

            views.setInt(cellId, "setBackgroundResource", bgDrawable)
            views.setTextViewText(cellId, label)

            // After game over no cell intents are attached, and handleCellClick ignores taps
            // anyway, so only the restart button acts.
            if (!isGameOver) {
                views.setOnClickPendingIntent(cellId, buildCellClickIntent(i))
            }
        }

        return views
    }

    /**
     * Callers pass only 0..8, so the cell0 fallback is never reached by this class.
     */
    private fun getCellViewId(i: Int): Int = when (i) {
        0 -> R.id.cell0; 1 -> R.id.cell1; 2 -> R.id.cell2
        3 -> R.id.cell3; 4 -> R.id.cell4; 5 -> R.id.cell5
        6 -> R.id.cell6; 7 -> R.id.cell7; 8 -> R.id.cell8
        else -> R.id.cell0
    }

    private fun buildCellClickIntent(cellIndex: Int): PendingIntent {
        val intent = Intent(this, NotificationGameService::class.java).apply {
            action = ACTION_CELL_CLICK
            putExtra(EXTRA_CELL_INDEX, cellIndex)
        }
        // Intent extras are ignored when PendingIntents are matched, so the per-cell request code
        // keeps the nine cell intents distinct; 101 and 102 stay clear of that range.
        return PendingIntent.getService(
            this, cellIndex, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun buildStopIntent(): PendingIntent {
        val intent = Intent(this, NotificationGameService::class.java).apply {
            action = ACTION_STOP
        }
        return PendingIntent.getService(
            this, 101, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun buildRestartIntent(): PendingIntent {
        val intent = Intent(this, NotificationGameService::class.java).apply {
            action = ACTION_RESTART
        }
        return PendingIntent.getService(
            this, 102, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    // --- 构建通知 ---
    private fun buildGameNotification(): Notification {
        // Each notification carries a freshly built RemoteViews reflecting the current state.
        val views = buildRemoteViews()

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("zhshop 极速打地鼠")
            .setContentText("点击地鼠抢分，避开炸弹！")
            .setCustomBigContentView(views)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setOngoing(!isGameOver)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
    }

    private fun updateNotification() {
        // Swallowing exceptions keeps a failed notify from crashing the handler loop that called
        // it.
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(NOTIFICATION_ID, buildGameNotification())
        } catch (_: Exception) {
        }
    }

    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created only if absent, so repeated start commands reuse it.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                val ch = NotificationChannel(CHANNEL_ID, "通知栏小游戏", NotificationManager.IMPORTANCE_DEFAULT).apply {
                    description = "zhshop 通知栏打地鼠小游戏"
                    enableVibration(false)
                    enableLights(false)
                    setShowBadge(false)
                }
                nm.createNotificationChannel(ch)
            }
        }
    }

    companion object {
        const val ACTION_START = "com.eltetor.zhshop.action.START_GAME"
        const val ACTION_CELL_CLICK = "com.eltetor.zhshop.action.CELL_CLICK"
        const val ACTION_STOP = "com.eltetor.zhshop.action.STOP_GAME"
        const val ACTION_RESTART = "com.eltetor.zhshop.action.RESTART_GAME"

        const val EXTRA_CELL_INDEX = "cell_index"

        const val CHANNEL_ID = "zhshop_game_channel"
        const val NOTIFICATION_ID = 7777

        private const val GAME_DURATION_MS = 30_000L
        private const val TICK_INTERVAL_MS = 1_000L

        private const val PREFS_NAME = "notification_game_prefs"
        private const val KEY_HIGH_SCORE = "high_score_record"

        /**
         * startForegroundService is required on O and later to start a service that then goes
         * foreground from the background.
         */
        fun launch(context: Context) {
            val intent = Intent(context, NotificationGameService::class.java).apply {
                action = ACTION_START
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }

    // --- 地鼠类型 ---
    enum class CellType {
        EMPTY,
        MOLE,        // 普通地鼠
        GOLDEN,      // 金色地鼠（+30分）
        BOMB,        // 炸弹（-10分）
        /**
         * The HIT_ values are used only as feedbackCellType, never as an active target.
         */
        HIT_SUCCESS, // 命中成功反馈
        HIT_BOMB     // 踩雷反馈
    }
}
