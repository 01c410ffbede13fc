package com.eltetor.zhshop

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** 通知栏打地鼠。 */
class NotificationGameTest : StandInTest() {

    /**
     * The nine cells in order form the 3x3 grid; a list index is the EXTRA_CELL_INDEX of that
     * cell.
     */
    private val cells = listOf(R.id.cell0, R.id.cell1, R.id.cell2, R.id.cell3, R.id.cell4, R.id.cell5, R.id.cell6, R.id.cell7, R.id.cell8)

    /** 通知栏里游戏通知现在显示的九宫格 */
    private fun shownCells(): List<String> {
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(nm).getNotification(NotificationGameService.NOTIFICATION_ID)
        assertEquals(NotificationGameService.CHANNEL_ID, notification.channelId)
        // The expanded RemoteViews is inflated into a throwaway parent so its TextViews can be
        // read.
        val shown = notification.bigContentView.apply(app, FrameLayout(app))
        return cells.map { shown.findViewById<TextView>(it).text.toString() }
    }

    @Test
    fun theGamePostsItsNotificationAndATappedMoleChangesIt() {
        // launch() only queues the start; the service is built from that intent and driven by
        // hand.
        NotificationGameService.launch(app)
        val service = Robolectric.buildService(NotificationGameService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()

        val before = shownCells()
        // An empty text is an empty cell; if every cell were empty, indexOfFirst gives -1 and the
        // lookup below throws.
        val mole = before.indexOfFirst { it.isNotEmpty() }
        assertTrue(before.toString(), before[mole] in listOf("🐹", "⭐", "💣"))
        // A tap is delivered as a start command carrying the click action and the cell index.
        service.withIntent(Intent(app, NotificationGameService::class.java)
            .setAction(NotificationGameService.ACTION_CELL_CLICK)
            .putExtra(NotificationGameService.EXTRA_CELL_INDEX, mole)).startCommand(0, 2)

        // A tapped cell shows one of the two hit results.
        assertTrue(shownCells()[mole] in listOf("💥", "❌"))
    }
}
