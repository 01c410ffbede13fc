/*
 * Shows a chat conversation as a RecyclerView list, with one bubble per ChatMessage: the user's
 * own messages align to the end and other people's to the start. The adapter holds the current
 * message list and a set of ids that have already played their entrance animation. submitList,
 * append and replaceById each swap that list and send the matching change notification. Each bind
 * reads both the list and the id set. The view holder picks a text, image, file-card or link-card
 * view from the message's type and revoked flag, hides the others, and sends taps to the three
 * callbacks given at construction.
 */
package com.eltetor.zhshop.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.ClipData
import android.content.ClipboardManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.eltetor.zhshop.R
import com.eltetor.zhshop.model.ChatMessage

/**
 * The callbacks default to no-ops, so the adapter works without handlers. The image and link
 * callbacks receive the message content, and the file callback receives the content plus the
 * display name.
 */
class MessageAdapter(
    private val onImageClick: (String) -> Unit = {},
    private val onFileClick: (url: String, name: String) -> Unit = { _, _ -> },
    private val onLinkClick: (url: String) -> Unit = {}
) : RecyclerView.Adapter<MessageAdapter.MsgViewHolder>() {

    // The list is replaced as a whole on each change and never edited in place. Only the adapter's
    // own methods can assign it, so every change comes with a notification.
    var items: List<ChatMessage> = emptyList()
        private set
    // Holds the ids that have already animated. Nothing here ever removes an id, so a row that is
    // bound again after scrolling back shows at rest.
    private val animatedIds = mutableSetOf<String>()

    // A full refresh with no diffing: every visible row rebinds, but ids already in animatedIds
    // keep those rows from animating again.
    fun submitList(list: List<ChatMessage>) {
        items = list
        notifyDataSetChanged()
    }

    // Only the new range is notified. With 10 items and 3 appended, start is 10 and rows 10 to 12
    // are reported as inserted.
    fun append(messages: List<ChatMessage>) {
        if (messages.isEmpty()) return
        val start = items.size
        items = items + messages
        notifyItemRangeInserted(start, messages.size)
    }

    /** 按 id 替换消息，不重新执行入场动画。 */
    fun replaceById(oldId: String, newMsg: ChatMessage): Boolean {
        // Only the first row with a matching id is replaced. If no row matches, nothing is
        // notified and the method returns false.
        val idx = items.indexOfFirst { it.id == oldId }
        if (idx < 0) return false
        // The list is copied before the change, so the list object held before the call is not
        // altered.
        items = items.toMutableList().also { it[idx] = newMsg }
        // 替换后把新 ID 也加入 animatedIds，防止重新触发入场动画
        if (oldId in animatedIds) {
            animatedIds.add(newMsg.id)
        }
        // Only the one row rebinds, and its position stays the same.
        notifyItemChanged(idx)
        return true
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MsgViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_message, parent, false)
        return MsgViewHolder(view)
    }

    override fun onBindViewHolder(holder: MsgViewHolder, position: Int) {
        // The position is passed so bind can compare this message with the previous one for sender
        // grouping.
        holder.bind(items[position], position)
    }

    override fun getItemCount(): Int = items.size

    // Uses 1024-based units: zero or a negative value gives an empty string, 500 gives "500 B",
    // 1536 gives "1.5 KB" and 5242880 gives "5.0 MB". Gigabytes get two decimals.
    private fun formatFileSize(bytes: Long): String {
        if (bytes <= 0) return ""
        if (bytes < 1024) return "$bytes B"
        if (bytes < 1024 * 1024) return "%.1f KB".format(bytes / 1024.0)
        if (bytes < 1024 * 1024 * 1024) return "%.1f MB".format(bytes / (1024.0 * 1024.0))
        return "%.2f GB".format(bytes / (1024.0 * 1024.0 * 1024.0))
    }

    // This is an inner class so it can read items and animatedIds and call formatFileSize.
    inner class MsgViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val outer: LinearLayout = view.findViewById(R.id.msgOuter)
        private val inner: LinearLayout = view.findViewById(R.id.msgInner)
        private val senderView: TextView = view.findViewById(R.id.msgSender)
        private val textView: TextView = view.findViewById(R.id.msgText)
        private val imageView: ImageView = view.findViewById(R.id.msgImage)
        private val timeView: TextView = view.findViewById(R.id.msgTime)
        private val fileCard: LinearLayout = view.findViewById(R.id.msgFileCard)
        private val fileNameView: TextView = view.findViewById(R.id.msgFileName)
        private val fileSizeView: TextView = view.findViewById(R.id.msgFileSize)
        private val linkCard: LinearLayout = view.findViewById(R.id.msgLinkCard)
        private val linkTitleView: TextView = view.findViewById(R.id.msgLinkTitle)
        private val linkDescView: TextView = view.findViewById(R.id.msgLinkDesc)
        private val linkUrlView: TextView = view.findViewById(R.id.msgLinkUrl)

        init {
            // 限制气泡最大宽度为屏幕的78%
            val maxWidth = (itemView.resources.displayMetrics.widthPixels * 0.78f).toInt()
            textView.maxWidth = maxWidth
            imageView.maxWidth = maxWidth
        }

        fun bind(msg: ChatMessage, position: Int) {
            val isFromMe = msg.isFromMe

            // 消息气泡左右对齐
            val params = outer.layoutParams as FrameLayout.LayoutParams
            // The cast needs the bubble's parent in item_chat_message to be a FrameLayout.
            // Assigning the params back on the next line makes the new gravity take effect.
            params.gravity = if (isFromMe) Gravity.END else Gravity.START
            outer.layoutParams = params

            // 气泡样式
            if (isFromMe) {
                inner.setBackgroundResource(R.drawable.bg_chat_bubble_mine)
                // Colors and backgrounds are set on every bind because a recycled holder may last
                // have shown a message from the other side.
                textView.setTextColor(android.graphics.Color.BLACK)
                senderView.visibility = View.GONE
            } else {
                inner.setBackgroundResource(R.drawable.bg_chat_bubble_other)
                textView.setTextColor(android.graphics.Color.WHITE)
                val name = msg.sender?.displayName
                // 同发送者连续消息只在第一条显示名字
                if (!name.isNullOrBlank() && shouldShowSender(position)) {
                    senderView.visibility = View.VISIBLE
                    senderView.text = msg.sender?.displayName
                    // 点击发送者名字查看用户资料
                    val senderId = msg.sender?.id ?: msg.senderId
                    if (!senderId.isNullOrBlank()) {
                        senderView.setOnClickListener {
                            UserProfileDialog.show(
                                itemView.context, senderId,
                                msg.sender?.displayName, msg.sender?.avatarUrl
                            )
                        }
                    } else {
                        // The listener is cleared so a recycled row can't open the profile of a
                        // sender it showed before.
                        senderView.setOnClickListener(null)
                    }
                } else {
                    senderView.visibility = View.GONE
                    senderView.setOnClickListener(null)
                }
            }

            // 媒体类型由 type 决定；已撤回的消息不算专用视图
            val kind = msg.type
            // Worked out before the branch because it later decides whether the press animation is
            // attached and whether the scale is reset. Only non-revoked text and unknown types
            // count as not dedicated.
            val hasDedicatedView = !msg.isRevoked && kind in listOf("image", "file", "link", "emoji")

            if (msg.isRevoked) {
                // 撤回占位（最高优先级）
                imageView.visibility = View.GONE
                fileCard.visibility = View.GONE
                linkCard.visibility = View.GONE
                textView.visibility = View.VISIBLE
                textView.text = "[消息已撤回]"
                textView.setPadding(0, 0, 0, 0)
            } else when (kind) {
                "file" -> {
                    imageView.visibility = View.GONE
                    textView.visibility = View.GONE
                    linkCard.visibility = View.GONE
                    fileCard.visibility = View.VISIBLE
                    // A missing or non-string file_name falls back to a default label. A missing
                    // size becomes 0, which formatFileSize turns into an empty string.
                    val fileName = msg.extra?.get("file_name") as? String ?: "文件"
                    val fileSize = (msg.extra?.get("file_size") as? Number)?.toLong() ?: 0L
                    fileNameView.text = fileName
                    fileSizeView.text = formatFileSize(fileSize)
                    // The message content is passed as the file URL.
                    fileCard.setOnClickListener { onFileClick(msg.content, fileName) }
                }
                "link" -> {
                    imageView.visibility = View.GONE
                    textView.visibility = View.GONE
                    fileCard.visibility = View.GONE
                    linkCard.visibility = View.VISIBLE
                    val title = msg.extra?.get("link_title") as? String ?: ""
                    val desc = msg.extra?.get("link_description") as? String ?: ""
                    // A blank title shows a placeholder, and the description row collapses when it
                    // is blank.
                    linkTitleView.text = title.ifBlank { "链接" }
                    linkDescView.text = desc
                    linkDescView.visibility = if (desc.isNotBlank()) View.VISIBLE else View.GONE
                    linkUrlView.text = msg.content
                    linkCard.setOnClickListener { onLinkClick(msg.content) }
                }
                "emoji" -> {
                    imageView.visibility = View.GONE
                    fileCard.visibility = View.GONE
                    linkCard.visibility = View.GONE
                    textView.visibility = View.VISIBLE
                    textView.text = msg.content
                    // This enlarged size lasts only until the next bind of another type, which
                    // resets it to 16 below.
                    textView.textSize = 32f
                }
                "image" -> {
                    imageView.visibility = View.VISIBLE
                    textView.visibility = View.GONE
                    fileCard.visibility = View.GONE
                    linkCard.visibility = View.GONE
                    // The content is used as the image source, and centerCrop fills the view's
                    // bounds.
                    Glide.with(imageView.context).load(msg.content).centerCrop().into(imageView)
                    imageView.setOnClickListener { onImageClick(msg.content) }
                }
                else -> {
                    imageView.visibility = View.GONE
                    fileCard.visibility = View.GONE
                    linkCard.visibility = View.GONE
                    textView.visibility = View.VISIBLE
                    textView.text = msg.content
                    textView.textSize = 16f
                }
            }

            // 时间
            timeView.text = ConversationAdapter.formatTime(msg.createdAt)

            // 触摸按压效果（仅普通文本消息）
            if (hasDedicatedView) {
                // Removes a press listener that an earlier text bind may have left on this
                // recycled holder.
                inner.setOnTouchListener(null)
                inner.isClickable = false
            } else {
                setupPressAnimation(inner)
            }

            // 长按复制（图片/文件除外）
            inner.setOnLongClickListener {
                // The long press is consumed only when something is copied. Emoji and link
                // messages copy their raw content, which for links is the URL. Revoked, image and
                // file messages return false.
                if (!msg.isRevoked && kind !in listOf("image", "file")) {
                    val clipboard = itemView.context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    clipboard?.setPrimaryClip(ClipData.newPlainText("ChatMessage", msg.content))
                    Toast.makeText(itemView.context, "已复制消息内容", Toast.LENGTH_SHORT).show()
                    true
                } else false
            }

            // 重置按压缩放
            if (hasDedicatedView) {
                // Clears any scale left in the middle of a press from an earlier text bind.
                inner.scaleX = 1f
                inner.scaleY = 1f
            }

            // Restore text size for regular messages (may have been changed by emoji-only msgs)
            if (kind != "emoji") {
                textView.textSize = 16f
            }

            // 仅新消息触发入场动画
            if (msg.id !in animatedIds) {
                animatedIds.add(msg.id)
                playEntranceAnimation(outer, isFromMe)
            } else {
                // Puts back the alpha, offset and scale that an entrance animation on this
                // recycled view may have left partway through.
                outer.alpha = 1f
                outer.translationX = 0f
                outer.scaleX = 1f
                outer.scaleY = 1f
            }
        }

        /**
         * 与上一条发送者不同时显示发送者名字（连续同发送者只首条显示）
         */
        private fun shouldShowSender(position: Int): Boolean {
            // The first row always shows the name. Otherwise only senderId is compared: for
            // senders A, A, B, names appear on rows 0 and 2.
            if (position <= 0) return true
            val prev = items.getOrNull(position - 1) ?: return true
            val cur = items[position]
            return prev.senderId != cur.senderId
        }

        /**
         * 入场动画：从对应侧滑入 + 弹性缩放 + 渐显
         */
        private fun playEntranceAnimation(view: View, isFromMe: Boolean) {
            val slideDistance = 40f
            // Own messages start 40 px to the right and others 40 px to the left. Both slide to 0
            // while fading in from 0 and growing from 85 %.
            val startX = if (isFromMe) slideDistance else -slideDistance

            view.alpha = 0f
            view.translationX = startX
            view.scaleX = 0.85f
            view.scaleY = 0.85f

            val animAlpha = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)
            val animSlide = ObjectAnimator.ofFloat(view, "translationX", startX, 0f)
            val animScaleX = ObjectAnimator.ofFloat(view, "scaleX", 0.85f, 1f)
            val animScaleY = ObjectAnimator.ofFloat(view, "scaleY", 0.85f, 1f)

            AnimatorSet().apply {
                playTogether(animAlpha, animSlide, animScaleX, animScaleY)
                duration = 280
                // All four animators share the 280 ms duration. An overshoot tension of 1.4 makes
                // the slide and the scale pass their end values slightly before settling.
                interpolator = OvershootInterpolator(1.4f)
                start()
            }
        }

        /**
         * 触摸按压效果：按下缩小 + 回弹
         */
        private fun setupPressAnimation(target: View) {
            // On touch down the view shrinks to 92 % over 80 ms, and it returns over 120 ms on up
            // or cancel. Move events are ignored.
            target.setOnTouchListener { v, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        v.animate().scaleX(0.92f).scaleY(0.92f).setDuration(80).start()
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        // The end action sets the scale exactly to 1 so the view does not stay
                        // slightly shrunk.
                        v.animate().scaleX(1f).scaleY(1f).setDuration(120)
                            .withEndAction { v.scaleX = 1f; v.scaleY = 1f }.start()
                    }
                }
                false  // 不消耗事件，让点击继续传递
            }
        }
    }
}
