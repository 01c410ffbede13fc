/*
 * Feeds a RecyclerView with regular and update notifications, preceded by a mark-all-read button
 * row that exists only while some entry is unread. Item count, view type and entryAt all work out
 * that header from the current read state, so positions shift by one when it appears or
 * disappears. markAllRead turns entries into read copies, notifies each changed row and then the
 * header's removal. Clicks go to the two constructor callbacks.
 */
package com.eltetor.zhshop.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.eltetor.zhshop.R
import com.eltetor.zhshop.api.CardStyleManager
import com.eltetor.zhshop.model.AppNotification
import com.eltetor.zhshop.model.UpdateNotification

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class NotificationAdapter(
    private val onNotificationClick: (NotificationEntry) -> Unit = {},
    private val onReadAllClick: () -> Unit = {}
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Holds notifications only; the header row is never stored here and is added by the position
    // methods.
    private val entries = mutableListOf<NotificationEntry>()

    companion object {
        private const val TYPE_ACTION = 0
        private const val TYPE_NOTIFICATION = 1

        // Both parsers use UTC so the literal Z suffix is read as UTC, and each is built once on
        // first use.
        private val isoFormat by lazy {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
        }
        private val isoFormatNoMillis by lazy {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
        }

        // Tries the millisecond pattern first, then the pattern without milliseconds, and returns
        // the input unchanged if neither parses; null or blank gives an empty string.
        fun formatRelativeTime(iso: String?): String {
            if (iso.isNullOrBlank()) return ""
            val time = try {
                val date = try {
                    isoFormat.parse(iso)
                } catch (_: ParseException) {
                    null
                } ?: isoFormatNoMillis.parse(iso) ?: return iso
                date.time
            } catch (_: Exception) {
                return iso
            }
            val now = System.currentTimeMillis()
            val diff = now - time
            if (diff < 0) return "刚刚"
            // Integer division truncates each unit, so a diff of 5_400_000 ms (90 minutes) gives 1
            // hour; 604_800_000 is seven days, beyond which a month-day date in the device locale
            // is shown.
            return when {
                diff < 60_000 -> "刚刚"
                diff < 3_600_000 -> "${diff / 60_000}分钟前"
                diff < 86_400_000 -> "${diff / 3_600_000}小时前"
                diff < 604_800_000 -> "${diff / 86_400_000}天前"
                else -> SimpleDateFormat("MM-dd", Locale.getDefault()).format(time)
            }
        }
    }

    // Copies the items into the adapter's own list and redraws all rows, since the header may
    // appear or vanish with the new data.
    fun submitList(list: List<NotificationEntry>) {
        entries.clear()
        entries.addAll(list)
        notifyDataSetChanged()
    }

    fun markAllRead() {
        // Captured before the loop because once every entry is read hasUnread turns false, yet the
        // header row must still be removed.
        val hadUnread = hasUnread
        // Adapter positions are shifted by one for the "mark all read" header row
        entries.forEachIndexed { i, e ->
            when (e) {
                is NotificationEntry.Regular -> if (!e.data.isRead) {
                    entries[i] = e.copy(data = e.data.copy(isRead = true))
                    // The header is still counted here because its removal is notified only after
                    // the loop, once every entry is read.
                    notifyItemChanged(i + 1)
                }
                is NotificationEntry.Update -> if (!e.data.isRead) {
                    entries[i] = e.copy(data = e.data.copy(isRead = true))
                    notifyItemChanged(i + 1)
                }
            }
        }
        // Position 0 is the header; when nothing was unread no header existed, so nothing is
        // removed.
        if (hadUnread) notifyItemRemoved(0)
    }

    private val hasUnread: Boolean get() = entries.any { !it.isRead }

    override fun getItemViewType(position: Int): Int {
        if (position == 0 && hasUnread) return TYPE_ACTION
        return TYPE_NOTIFICATION
    }

    // Example: three entries with one unread give four rows, the header at 0 and entries at 1 to
    // 3.
    override fun getItemCount(): Int = (if (hasUnread) 1 else 0) + entries.size

    // Subtracts the header offset to turn an adapter position into an entries index, so it must
    // only be called for notification rows, never for the header position.
    private fun entryAt(flatPosition: Int): NotificationEntry {
        val offset = if (hasUnread) 1 else 0
        return entries[flatPosition - offset]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_ACTION -> ActionViewHolder(inflater.inflate(R.layout.item_profile_action, parent, false))
            else -> NotificationViewHolder(inflater.inflate(R.layout.item_notification, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        CardStyleManager.apply(holder.itemView)
        when (holder) {
            is ActionViewHolder -> holder.bind()
            is NotificationViewHolder -> holder.bind(entryAt(position))
        }
    }

    inner class ActionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val button: Button = view.findViewById(R.id.actionButton)

        /**
         * Only forwards the click; entries become read through markAllRead or a new submitList.
         */
        fun bind() {
            button.text = "全部标记已读"
            button.setOnClickListener { onReadAllClick() }
        }
    }

    inner class NotificationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val unreadDot: View = view.findViewById(R.id.unreadDot)
        private val title: TextView = view.findViewById(R.id.notifTitle)
        private val time: TextView = view.findViewById(R.id.notifTime)
        private val content: TextView = view.findViewById(R.id.notifContent)
        private val typeTag: TextView = view.findViewById(R.id.notifTypeTag)

        private val appUpdateContainer: View = view.findViewById(R.id.appUpdateContainer)
        private val appIcon: ImageView = view.findViewById(R.id.appIcon)
        private val appName: TextView = view.findViewById(R.id.appNameText)
        private val newVersion: TextView = view.findViewById(R.id.newVersionText)

        fun bind(entry: NotificationEntry) {
            // Views are recycled, so the dot, tag, content and update block have their visibility
            // set on every bind rather than assumed.
            unreadDot.visibility = if (entry.isRead) View.GONE else View.VISIBLE
            time.text = formatRelativeTime(entry.createdAt)

            when (entry) {
                is NotificationEntry.Regular -> bindRegular(entry.data)
                is NotificationEntry.Update -> bindUpdate(entry.data)
            }

            // The listener captures this entry instance; after markAllRead the row is rebound and
            // picks up the read copy.
            itemView.setOnClickListener { onNotificationClick(entry) }
        }

        private fun bindRegular(n: AppNotification) {
            title.text = n.title?.takeIf { it.isNotBlank() } ?: "通知"
            content.text = n.content ?: ""
            content.visibility = if (n.content.isNullOrBlank()) View.GONE else View.VISIBLE

            appUpdateContainer.visibility = View.GONE

            // Known types get a fixed label, an empty or null type hides the tag, and any other
            // type string is shown as it is.
            val tag = when (n.type) {
                "reply" -> "回复"
                "like" -> "点赞"
                "favorite" -> "收藏"
                "system" -> "系统"
                "" -> null
                null -> null
                else -> n.type
            }
            if (tag != null) {
                typeTag.text = tag
                typeTag.visibility = View.VISIBLE
            } else {
                typeTag.visibility = View.GONE
            }
        }

        private fun bindUpdate(n: UpdateNotification) {
            val app = n.app
            // Falls back to generic text when the app or its name is missing; blank notes fall
            // back to a sentence built from the app name.
            title.text = app?.name?.takeIf { it.isNotBlank() } ?: "应用更新"
            content.text = n.updateNotes?.takeIf { it.isNotBlank() }
                ?: "${app?.name ?: "应用"} 有新版本可用"
            content.visibility = View.VISIBLE
            typeTag.visibility = View.GONE

            appUpdateContainer.visibility = View.VISIBLE
            appName.text = app?.name ?: ""
            n.newVersion?.takeIf { it.isNotBlank() }?.let {
                newVersion.text = "v$it"
                newVersion.visibility = View.VISIBLE
            } ?: run {
                newVersion.visibility = View.GONE
            }

            Glide.with(itemView.context)
                .load(app?.iconUrl)
                .placeholder(R.drawable.ic_apps_24)
                .error(R.drawable.ic_apps_24)
                .into(appIcon)
        }
    }
}
