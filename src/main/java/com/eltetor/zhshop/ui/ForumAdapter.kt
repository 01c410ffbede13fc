/*
 * Shows forum posts in a RecyclerView. submitList swaps in a whole new list and redraws every row.
 * onBindViewHolder applies the shared card style, then hands the post to PostViewHolder.bind,
 * which fills in the author, date, title, excerpt, counters and category. A tap on the row goes to
 * the onPostClick callback, while a tap on the author name opens a profile dialog for that author.
 */
package com.eltetor.zhshop.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.eltetor.zhshop.R
import com.eltetor.zhshop.api.CardStyleManager
import com.eltetor.zhshop.model.ForumPost
import java.util.Locale

class ForumAdapter(
    private val onPostClick: (ForumPost) -> Unit
) : RecyclerView.Adapter<ForumAdapter.PostViewHolder>() {

    private var posts: List<ForumPost> = emptyList()

    /**
     * Keeps the caller's list reference and does no diffing, so every visible row is bound again
     * after each call.
     */
    fun submitList(newPosts: List<ForumPost>) {
        posts = newPosts
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_forum_post, parent, false)
        return PostViewHolder(view)
    }

    override fun onBindViewHolder(holder: PostViewHolder, position: Int) {
        // Styling runs on every bind, before the data is filled in, so recycled views get it too.
        CardStyleManager.apply(holder.itemView)
        holder.bind(posts[position])
    }

    override fun getItemCount() = posts.size

    inner class PostViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val avatar: ImageView = view.findViewById(R.id.authorAvatar)
        private val authorName: TextView = view.findViewById(R.id.authorName)
        private val postTime: TextView = view.findViewById(R.id.postTime)
        private val title: TextView = view.findViewById(R.id.postTitle)
        private val excerpt: TextView = view.findViewById(R.id.postExcerpt)
        private val viewCount: TextView = view.findViewById(R.id.viewCount)
        private val replyCount: TextView = view.findViewById(R.id.replyCount)
        private val categoryTag: TextView = view.findViewById(R.id.categoryTag)

        fun bind(post: ForumPost) {
            // The display name tries nickname, then authorName, then the nested author's username,
            // and ends at a fixed anonymous label when all three are null.
            val name = post.nickname ?: post.authorName ?: post.author?.username ?: "匿名用户"
            authorName.text = name
            postTime.text = post.createdAt.take(10) // Just date
            title.text = post.title
            // Uses the server excerpt first, then the first 50 characters of the full content, and
            // shows empty text when both are null.
            excerpt.text = post.shortContent ?: post.content?.take(50) ?: ""
            viewCount.text = String.format(Locale.getDefault(), "%d 阅读", post.viewCount)
            replyCount.text = String.format(Locale.getDefault(), "%d 回复", post.replyCount)
            categoryTag.text = post.category?.name ?: "默认"
            // The profile id tries the nested author's id, then authorId, and finally the display
            // name itself, so the dialog always gets a non-null value.
            val autherId = post.author?.id ?: post.authorId ?: name
            val authorAvatar = post.author?.avatarUrl

            // The avatar view is hidden on every bind; the avatar URL is only passed on to the
            // profile dialog.
            avatar.visibility = View.GONE

            // Click on author name triggers a profile dialog
            authorName.setOnClickListener {
                UserProfileDialog.show(itemView.context, autherId, name, authorAvatar)
            }

            itemView.setOnClickListener {
                onPostClick(post)
            }
        }
    }
}
