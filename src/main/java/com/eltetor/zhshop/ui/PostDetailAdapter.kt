package com.eltetor.zhshop.ui

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.eltetor.zhshop.R
import com.eltetor.zhshop.model.ForumLinkedApp
import com.eltetor.zhshop.model.ForumPost
import com.eltetor.zhshop.model.ForumReply
import java.util.Locale

/**
 * Holds one mutable post and one reply list; getItemCount and onBindViewHolder read these fields
 * directly, so changes must go through setData for the notifications to match the data.
 */
class PostDetailAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * Tag key on the image container that records the URL list last rendered; View.setTag(int,
         * Object) requires a key that is an application resource id, so the container's own id is
         * reused as the key.
         */
        private const val LAST_BOUND_IMAGE_URLS_KEY = R.id.postImages
        /**
         * getItemViewType returns TYPE_HEADER only for position 0, and onCreateViewHolder treats
         * every other value as a reply.
         */
        private const val TYPE_HEADER = 0
        private const val TYPE_REPLY = 1
    }

    /**
     * Null until the first setData; while it is null the header is not counted by getItemCount.
     */
    private var post: ForumPost? = null
    private var replies: List<ForumReply> = emptyList()

    /**
     * The three change flags are computed against the previous post before the fields are
     * overwritten, because each comparison needs both the old and the new values. Adapter
     * positions are offset by one: the header sits at 0, so reply i is at position i + 1.
     */
    fun setData(newPost: ForumPost, newReplies: List<ForumReply>) {
        val oldPost = post
        val oldRepliesCount = replies.size
        // The old list goes through the same extraction as the new one, so the comparison is
        // between normalized, deduplicated lists rather than raw fields.
        val oldImageUrls = if (oldPost == null) emptyList() else extractImageUrls(oldPost)
        val newImageUrls = extractImageUrls(newPost)

        // A different post id counts as a change in every flag, even when all other fields happen
        // to match.
        val headerImagesChanged = (oldPost == null) || (oldPost.id != newPost.id) || (oldImageUrls != newImageUrls)
        // apps lists are compared with ==, which compares the lists element by element using each
        // element's equals.
        val headerAppsChanged = (oldPost == null) || (oldPost.id != newPost.id) || !(oldPost.apps == newPost.apps)

        // Covers the text, counts and board and category names that HeaderViewHolder.bind writes,
        // so a change to any of them rebinds the header.
        val headerContentChanged = oldPost == null ||
                oldPost.id != newPost.id ||
                oldPost.content != newPost.content ||
                oldPost.shortContent != newPost.shortContent ||
                oldPost.title != newPost.title ||
                oldPost.nickname != newPost.nickname ||
                oldPost.authorName != newPost.authorName ||
                (oldPost?.viewCount ?: 0) != newPost.viewCount ||
                (oldPost?.replyCount ?: 0) != newPost.replyCount ||
                (oldPost?.board?.name) != newPost.board?.name ||
                (oldPost?.category?.name) != newPost.category?.name ||
                (oldPost?.content.isNullOrBlank() && !newPost.content.isNullOrBlank()) ||
                (oldPost?.shortContent.isNullOrBlank() && !newPost.shortContent.isNullOrBlank())

        val headerBindingRelevantChanged = headerImagesChanged || headerAppsChanged || headerContentChanged

        // The fields are updated before any notify call so that rebinds triggered by the
        // notifications read the new data.
        post = newPost
        replies = newReplies

        val newRepliesCount = newReplies.size

        // 首次设置：直接全量刷新
        if (oldPost == null) {
            // On the first post the header row did not exist before, so a full refresh is used
            // instead of a position-based diff.
            notifyDataSetChanged()
            return
        }

        // 仅当头部相关字段变化时才刷新头部（避免评论刷新时重复下载图片）
        if (headerBindingRelevantChanged) {
            // This reruns HeaderViewHolder.bind; bindImages still compares against its stored tag,
            // so an unchanged image list is not redrawn even here.
            notifyItemChanged(0)
        }

        // 评论列表：尽量局部刷新（避免全量刷新导致图片重新加载）
        if (oldRepliesCount == 0 && newRepliesCount > 0) {
            // Replies start at position 1, so the inserted range begins right after the header.
            notifyItemRangeInserted(1, newRepliesCount)
        } else if (oldRepliesCount > 0 && newRepliesCount == 0) {
            // All old reply rows are removed, starting right after the header.
            notifyItemRangeRemoved(1, oldRepliesCount)
        } else if (oldRepliesCount == newRepliesCount) {
            // With an equal count, every reply row is rebound in place and no rows move.
            if (newRepliesCount > 0) notifyItemRangeChanged(1, newRepliesCount)
        } else if (newRepliesCount > oldRepliesCount) {
            // Growth rebinds the shared prefix and inserts the tail: 3 old and 5 new replies give
            // changed(1, 3), then inserted(4, 2).
            notifyItemRangeChanged(1, oldRepliesCount)
            notifyItemRangeInserted(1 + oldRepliesCount, newRepliesCount - oldRepliesCount)
        } else {
            // Shrinking rebinds the kept prefix and removes the tail: 5 old and 2 new replies give
            // changed(1, 2), then removed(3, 3).
            notifyItemRangeChanged(1, newRepliesCount)
            notifyItemRangeRemoved(1 + newRepliesCount, oldRepliesCount - newRepliesCount)
        }
    }

    /**
     * Builds the ordered, deduplicated URL list used for rendering and for change detection in
     * both setData and bindImages. The order is imageUrls, then image attachments, then the
     * Markdown, HTML, BBCode and bare-URL matches from content and then from shortContent. Both
     * texts are scanned, so a URL found in both is kept once by the final distinct.
     */
    private fun extractImageUrls(p: ForumPost): List<String> {
        val urls = mutableListOf<String>()

        // 1) 后端结构化字段（imageUrls / attachments）
        (p.imageUrls ?: emptyList()).filter { it.isNotEmpty() }.also { urls.addAll(it) }
        (p.attachments ?: emptyList())
            .filterNotNull()
            .filter { it.isImage }
            .map { it.fileUrl }
            .filter { it.isNotEmpty() }
            .also { urls.addAll(it) }

        // 2) 解析 Markdown / BBCode / HTML 内联图片
        val sources = listOfNotNull(p.content, p.shortContent)
        // Captures the text inside the parentheses up to the first whitespace or ')', so
        // ![a](x.png "t") yields only x.png.
        val mdImg = Regex("!\\[[^\\]]*\\]\\(([^\\s)]+)\\)")
        // Only a quoted src value is captured; an img tag with an unquoted src produces no match.
        val htmlImg = Regex("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
        // 支持 [img=宽x高]占位符[/img]、[img]URL[/img]、[img=描述]URL[/img]
        val bbcodeImg = Regex("\\[img(?:=[^\\]]*)?\\]\\s*([^\\[\\s<]+)\\s*\\[/img\\]", RegexOption.IGNORE_CASE)
        // 纯文本裸 URL（无引号、无标签）
        val plainImgUrl = Regex("""(?:^|\s)((?:https?:)?//[^\s"'<>]+?\.(?:png|jpe?g|gif|webp|bmp|svg)(?:\?[^\s"'<>]*)?)(?=$|\s)""", RegexOption.IGNORE_CASE)
        // For each source, matches are added in a fixed order (Markdown, HTML, BBCode, bare URL),
        // and that order carries through to the display order.
        for (src in sources) {
            val md = mdImg.findAll(src).mapNotNull { it.groupValues.getOrNull(1) }.filter { it.isNotEmpty() }
            val html = htmlImg.findAll(src).mapNotNull { it.groupValues.getOrNull(1) }.filter { it.isNotEmpty() }
            val bbc = bbcodeImg.findAll(src).mapNotNull { it.groupValues.getOrNull(1) }.filter { it.isNotEmpty() }
            val plain = plainImgUrl.findAll(src).mapNotNull { it.groupValues.getOrNull(1) }.filter { it.isNotEmpty() }
            urls.addAll(md)
            urls.addAll(html)
            urls.addAll(bbc)
            urls.addAll(plain)
        }

        // 3) 统一补全相对路径（如 /static/uploads/xxx.jpg），尝试用 API 主机补全协议与域名
        val apiBase = try {
            // Rebuilds only the scheme, host and port from BASE_URL and drops any path. The port
            // is written only when it is set and is neither 80 nor 443, so a base on port 8080
            // keeps ':8080'. If the URI cannot be parsed, apiBase is null and relative paths are
            // left unchanged.
            val u = java.net.URI(com.eltetor.zhshop.api.NetworkClient.BASE_URL)
            // e.g. https://backend.appmiaoda.com
            "${u.scheme}://${u.host}${if (u.port > 0 && u.port != 443 && u.port != 80) ":${u.port}" else ""}"
        } catch (_: Exception) { null }

        // Each candidate is trimmed of whitespace and of trailing ',', ';' and '.', which
        // bare-text matches can pick up from surrounding punctuation; candidates that end up empty
        // are dropped.
        val normalized = urls.mapNotNull { raw ->
            var s = raw.trim().trimEnd(',', ';', '.')
            if (s.isEmpty()) return@mapNotNull null
            when {
                // Absolute http and https URLs are kept exactly as written, in any letter case.
                s.startsWith("http://", ignoreCase = true) || s.startsWith("https://", ignoreCase = true) -> s
                // A protocol-relative URL is given the https scheme.
                s.startsWith("//") -> "https:$s"
                // A root-relative path is joined to apiBase, so /static/a.jpg becomes apiBase
                // followed by /static/a.jpg.
                s.startsWith("/") && apiBase != null -> apiBase + s
                // The ./ prefix is removed and the result stays relative; it is not joined with
                // apiBase.
                s.startsWith("./") -> s.drop(2) // 去掉相对前缀
                else -> {
                    // 看起来像图片 URL 但没 host：尝试补 apiBase
                    if (!s.startsWith("data:image/", ignoreCase = true)
                        && !s.startsWith("blob:", ignoreCase = true)
                        && apiBase != null
                        && Regex("\\.(png|jpe?g|gif|webp|bmp|svg)(\\?|$)", RegexOption.IGNORE_CASE).containsMatchIn(s)
                    ) {
                        // Only values with an image extension, optionally followed by a query,
                        // reach this join; data: and blob: values are left untouched. For example,
                        // uploads/a.png becomes apiBase/uploads/a.png.
                        if (s.startsWith("/")) apiBase + s else "$apiBase/$s"
                    } else {
                        s
                    }
                }
            }
        }

        // distinct keeps the first occurrence of each URL, so the collection order above decides
        // the display order.
        return normalized.filter { it.isNotEmpty() }.distinct()
    }

    /**
     * 从后端字段中尽可能提取可读文本（支持 content 为 JSON 字符串/对象/数组）
     */
    private fun extractPlainText(s: String?): String? {
        // Returns null for blank input and for any text not wrapped in braces or brackets, so
        // ordinary text is never handed to the JSON parser.
        if (s.isNullOrBlank()) return null
        return try {
            val trimmed = s.trim()
            if (!(trimmed.startsWith('{') && trimmed.endsWith('}')) &&
                !(trimmed.startsWith('[') && trimmed.endsWith(']'))
            ) {
                return null
            }
            // Malformed JSON throws here and ends in the catch, which returns null so the caller
            // falls back to the raw text.
            val root = JsonParser.parseString(trimmed)
            val sb = StringBuilder()
            collectText(sb, root)
            // For example, {"text":"hi","tags":["a"]} collects "hi\na\n", which is trimmed to
            // "hi\na"; input that yields only whitespace returns null.
            if (sb.isNotBlank()) sb.toString().trim() else null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Walks the tree depth-first and appends every JSON string followed by a newline; numbers,
     * booleans and nulls add nothing.
     */
    private fun collectText(sb: StringBuilder, element: JsonElement?) {
        if (element == null || element.isJsonNull) return
        when {
            element.isJsonPrimitive -> {
                val p = element.asJsonPrimitive
                if (p.isString) {
                    sb.append(p.asString)
                    sb.append('\n')
                }
            }
            element.isJsonObject -> {
                // Preferred keys are read first, in list order, so their text comes before other
                // fields. The second pass skips those same keys so nothing is appended twice.
                val obj = element.asJsonObject
                // 优先常见字段
                listOf("content", "text", "value", "data", "html", "raw").forEach { k ->
                    if (obj.has(k)) collectText(sb, obj.get(k))
                }
                // 默认遍历所有字段值
                obj.entrySet().forEach { (k, v) ->
                    if (k !in setOf("content", "text", "value", "data", "html", "raw")) {
                        // Keys whose names contain image, url, img or src, in any case, are
                        // skipped so that image addresses are not shown as body text. This filter
                        // applies only to keys outside the preferred list.
                        if (!k.contains("image", ignoreCase = true) &&
                            !k.contains("url", ignoreCase = true) &&
                            !k.contains("img", ignoreCase = true) &&
                            !k.contains("src", ignoreCase = true)
                        ) {
                            collectText(sb, v)
                        }
                    }
                }
            }
            element.isJsonArray -> {
                val arr = element.asJsonArray
                // Array elements are visited in order, and nested arrays and objects are handled
                // recursively.
                arr.forEach { collectText(sb, it) }
            }
        }
    }

    /**
     * 对帖子正文进行 Markdown/Html 基础清洗，避免把 <img ...> 等原始标签直接展示给用户
     * （图片会单独在图片区域展示）。
     */
    private fun stripMarkupForDisplay(text: String): String {
        // Blank input is returned unchanged, without trimming.
        if (text.isBlank()) return text
        // The steps run in a fixed order. Tags are removed before entities are decoded, so escaped
        // &lt;b&gt; ends up as a literal <b> instead of being stripped. Markdown images are
        // removed before links, because the link rule alone would turn ![alt](url) into !alt.
        var t = text

        // 1) 先处理常见的 HTML 标签（避免正文里出现 <img src="..."> 等）
        t = t.replace(Regex("<img\\b[^>]*>", RegexOption.IGNORE_CASE), "")
        // Line-break, paragraph-end and list tags become newlines or bullets before the generic
        // tag remover strips all remaining tags, so basic structure survives as plain text.
        t = t.replace(Regex("<\\s*br\\s*/?\\s*>", RegexOption.IGNORE_CASE), "\n")
        t = t.replace(Regex("<\\s*/\\s*p\\s*>", RegexOption.IGNORE_CASE), "\n\n")
        t = t.replace(Regex("<\\s*/\\s*li\\s*>", RegexOption.IGNORE_CASE), "\n")
        // An opening li tag becomes a bullet prefix, and its closing tag, handled just above, ends
        // the line.
        t = t.replace(Regex("<\\s*li\\s*>", RegexOption.IGNORE_CASE), "• ")

        // 尽量去掉其它 HTML 标签
        t = t.replace(Regex("<[^>]+>"), "")

        // 2) 处理常见 HTML 实体
        t = t
            .replace("&nbsp;", " ")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&amp;", "&")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")

        // 3) 处理 Markdown 内联标记
        // Markdown 图片：![alt](url) / 图片已在图片区展示，此处直接移除
        t = t.replace(Regex("!\\[[^\\]]*\\]\\([^)]*\\)"), "")
        // Markdown 链接：[text](url) -> text
        t = t.replace(Regex("\\[([^\\]]+)\\]\\([^)]*\\)"), "$1")
        // 加粗/斜体（尽量简单处理，不完全判定）
        t = t.replace(Regex("\\*\\*([^*]+)\\*\\*"), "$1")
        // Runs after the double-asterisk rule, so **bold** has already been reduced to bold before
        // the single-star rule sees it.
        t = t.replace(Regex("\\*([^*]+)\\*"), "$1")
        // Double underscores are handled before single ones for the same reason as the asterisks.
        t = t.replace(Regex("__([^_]+)__"), "$1")
        // Any text between two underscores loses them, so file_name_x becomes filenamex.
        t = t.replace(Regex("_([^_]+)_"), "$1")
        // 行内代码
        t = t.replace(Regex("`([^`]+)`"), "$1")
        // 代码块
        t = t.replace(Regex("```[a-zA-Z0-9]*\\n?([\\s\\S]*?)```"), "$1")

        // 4) 简单处理标题（#）、分割线
        t = t.replace(Regex("(?m)^#{1,6}\\s*"), "")
        // 分割线
        t = t.replace(Regex("(?m)^\\s*(?:---+|\\*\\*\\*+|___+)\\s*$"), "\n\n")

        // 5) 收尾
        // 避免过多连续空行
        t = t.replace(Regex("\\n{3,}"), "\n\n")
        // Leading and trailing whitespace, including newlines left where tags were removed, is
        // trimmed.
        return t.trim()
    }

    /**
     * Any viewType other than TYPE_HEADER gets the reply layout and holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_HEADER) {
            val v = inflater.inflate(R.layout.item_forum_post, parent, false)
            HeaderViewHolder(v)
        } else {
            val v = inflater.inflate(R.layout.item_forum_reply, parent, false)
            ReplyViewHolder(v)
        }
    }

    /**
     * CardStyleManager.apply runs before the holder-specific bind on every bind, including rebinds
     * caused by notifyItemChanged and notifyItemRangeChanged in setData.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // 每次绑定时重新应用卡片风格
        com.eltetor.zhshop.api.CardStyleManager.apply(holder.itemView)

        // A header holder bound while post is null is left showing whatever it last displayed.
        when (holder) {
            is HeaderViewHolder -> post?.let { holder.bind(it) }
            is ReplyViewHolder -> {
                // Position 1 maps to replies[0] because the header occupies position 0.
                val habit = replies[position - 1]
                holder.bind(habit)
            }
        }
    }

    /**
     * A post with 4 replies gives 5 items; with no post, only the replies are counted.
     */
    override fun getItemCount(): Int = (if (post != null) 1 else 0) + replies.size

    /**
     * Position 0 is always reported as the header, matching the header that getItemCount adds when
     * a post is set.
     */
    override fun getItemViewType(position: Int): Int = if (position == 0) TYPE_HEADER else TYPE_REPLY

    /**
     * Declared inner so it can call the adapter's private extractImageUrls, extractPlainText and
     * stripMarkupForDisplay.
     */
    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val avatar: ImageView = view.findViewById(R.id.authorAvatar)
        private val authorName: TextView = view.findViewById(R.id.authorName)
        private val postTime: TextView = view.findViewById(R.id.postTime)
        private val title: TextView = view.findViewById(R.id.postTitle)
        private val content: TextView = view.findViewById(R.id.postExcerpt) // 复用帖子正文容器
        private val imageContainer: LinearLayout = view.findViewById(R.id.postImages) // 图片容器
        private val linkedAppsContainer: LinearLayout = view.findViewById(R.id.linkedAppsContainer)
        private val viewCount: TextView = view.findViewById(R.id.viewCount)
        private val replyCount: TextView = view.findViewById(R.id.replyCount)
        private val categoryTag: TextView = view.findViewById(R.id.categoryTag)

        /**
         * The whole bind runs in a try, so a failure at any step falls back to setting only the
         * title and the raw content.
         */
        fun bind(post: ForumPost) {
            try {
                // 用户信息
                val displayName = post.nickname ?: post.authorName ?: post.author?.username ?: "匿名用户"
                // The name falls back from nickname to authorName to the author's username, then
                // to a fixed anonymous label. The same value becomes the dialog identifier when no
                // author id exists.
                authorName.text = displayName
                // Keeps the first ten characters of createdAt; a missing or blank value shows '-'.
                val timeStr = (post.createdAt ?: "").take(10)
                postTime.text = if (timeStr.isBlank()) "-" else timeStr

                // 标题
                val titleStr = post.title ?: ""
                title.text = if (titleStr.isBlank()) "无标题" else titleStr
                // 详情页显示全文（不截断）
                content.maxLines = 10000
                // A large maxLines combined with no ellipsize lets the full body show instead of a
                // truncated excerpt.
                content.ellipsize = null

                // 兼容 content 为 JSON 字符串/对象/数组的情况：尝试解析抽取可读文本
                val extracted = extractPlainText(post.content) ?: extractPlainText(post.shortContent)
                val raw = post.content ?: post.shortContent ?: ""
                // Text extracted from a JSON body is preferred over the raw text. The raw text is
                // used as-is when it is not JSON.
                val bodyText = if (raw.isBlank()) {
                    extracted ?: ""
                } else {
                    extractPlainText(raw) ?: raw
                }

                // 正文展示：先从 bodyText 清洗 Markdown/Html（避免把 <img ...> 原文显示给用户）
                val stripped = if (bodyText.isNotBlank()) stripMarkupForDisplay(bodyText) else ""
                // Choosing the placeholder: if both fields are null the body has not arrived yet;
                // otherwise the post has a body that is empty or strips down to nothing.
                content.text = if (stripped.isNotBlank()) stripped else if (post.content == null && post.shortContent == null) "正文加载中..." else "该帖子暂无正文内容"

                // 图片：从多个来源统一提取
                bindImages(post)

                // 关联应用：显示帖子关联的应用卡片
                bindLinkedApps(post)

                // coerceAtLeast shows a negative count as 0; the same applies to the reply count
                // below.
                viewCount.text = String.format(Locale.getDefault(), "%d 阅读", post.viewCount.coerceAtLeast(0))
                replyCount.text = String.format(Locale.getDefault(), "%d 回复", post.replyCount.coerceAtLeast(0))

                // The board name takes priority over the category name, and a blank name is
                // replaced by the default label.
                val cat = post.board?.name ?: post.category?.name ?: "默认"
                categoryTag.text = if (cat.isBlank()) "默认" else cat

                // 点击用户名查看主页信息
                val uid = post.author?.id ?: post.authorId
                val avatarUrl = post.author?.avatarUrl
                // The avatar view is hidden on every bind, so avatarUrl is only passed along to
                // the profile dialog.
                avatar.visibility = View.GONE  // 隐藏头像，只显示用户名
                // uid ?: displayName gives the dialog a non-null identifier even when the post
                // carries no author id.
                authorName.setOnClickListener { UserProfileDialog.show(itemView.context, uid ?: displayName, displayName, avatarUrl) }
            } catch (e: Exception) {
                // This fallback writes the unprocessed content, so markup or JSON may appear as
                // text in this case.
                android.util.Log.e("PostDetailAdapter", "header bind failed", e)
                // 最小兜底：确保标题和内容至少可见，不崩溃
                try {
                    title.text = post.title ?: ""
                    content.text = post.content ?: post.shortContent ?: ""
                } catch (_: Exception) {}
            }
        }

        /**
         * Rebuilds the image views only when the extracted URL list differs from the one stored in
         * the container's tag. A header rebind with the same images leaves the existing views and
         * their loads in place.
         */
        private fun bindImages(post: ForumPost) {
            try {
                val imageUrls = extractImageUrls(post)

                // 避免重复绑定同一套图片数据：评论刷新时头部不应该重新下载/重复渲染图片
                val previousRaw = imageContainer.getTag(LAST_BOUND_IMAGE_URLS_KEY) as? List<*>
                val previous = previousRaw?.filterIsInstance<String>() ?: emptyList()
                // Equal lists return before any view is touched. This includes the first bind of a
                // post with no images, where both lists are empty.
                if (previous == imageUrls) return

                // now we need to render, so clear old views
                imageContainer.removeAllViews()
                // The tag is stored before any load starts, so a rebind during loading sees this
                // list as already rendered.
                imageContainer.setTag(LAST_BOUND_IMAGE_URLS_KEY, imageUrls)

                if (imageUrls.isEmpty()) {
                    imageContainer.setTag(LAST_BOUND_IMAGE_URLS_KEY, emptyList<String>())
                    imageContainer.visibility = View.GONE
                    return
                }
                imageContainer.visibility = View.VISIBLE

                val d = itemView.resources.displayMetrics.density
                // This value serves both as the bottom margin between images and as the corner
                // radius; at density 3 it is 24 px.
                val marginPx = (8 * d).toInt()

                // 自适应比例图片高度（16:9 比例）
                val screenWidth = itemView.resources.displayMetrics.widthPixels
                val imageWidth = (screenWidth * 0.9f).toInt()
                // On a 1080 px wide screen at density 3, the width is 972 px and the 16:9 height
                // is 546 px, raised to the 600 px floor (200 dp). This is only the starting size;
                // the Glide listener resizes each image to its real ratio.
                val imageHeight = (imageWidth * 9f / 16f).toInt().coerceAtLeast((200 * d).toInt())

                for (url in imageUrls) {
                    val iv = ImageView(itemView.context)
                    val lp = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        imageHeight
                    )
                    lp.setMargins(0, 0, 0, marginPx)
                    iv.layoutParams = lp
                    iv.minimumHeight = imageHeight
                    iv.adjustViewBounds = true // 在固定高度内自适应宽度
                    iv.scaleType = ImageView.ScaleType.CENTER_CROP // 填充固定高度，保持宽高比
                    iv.setBackgroundColor(android.graphics.Color.parseColor("#33FFFFFF"))
                    imageContainer.addView(iv)

                    // Each listener captures its own url. common-data entries cannot be opened;
                    // other URLs go to ACTION_VIEW with NEW_TASK. Any exception, such as having no
                    // app to handle the URI, shows a toast instead.
                    iv.setOnClickListener {
                        try {
                            if (url.startsWith("common-data://", ignoreCase = true)) {
                                Toast.makeText(itemView.context, "该图片由通用数据接口提供，暂不支持外部打开", Toast.LENGTH_SHORT).show()
                                return@setOnClickListener
                            }
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            itemView.context.startActivity(intent)
                        } catch (_: Exception) { Toast.makeText(itemView.context, "无法打开图片", Toast.LENGTH_SHORT).show() }
                    }

                    // 特殊处理：common-data:// —— 独立后端的通用数据接口
                    if (url.startsWith("common-data://", ignoreCase = true)) {
                        // refId is the text after the scheme. It is used both in the request path
                        // and as the view tag checked before rendering.
                        val refId = url.substring("common-data://".length)
                        // 立即设置 tag（同步，避免竞态）
                        iv.tag = refId
                        // The gallery icon is shown immediately and stays in place if the
                        // background fetch fails at any step.
                        Glide.with(itemView.context).load(R.drawable.ic_gallery_24).transform(RoundedCorners(marginPx)).into(iv)

                        // 在后台线程中获取并解码
                        Thread {
                            // Runs off the main thread because execute() blocks. A new
                            // OkHttpClient with a 15 s connect timeout and a 30 s read timeout is
                            // built for each image.
                            try {
                                val base = com.eltetor.zhshop.api.NetworkClient.BASE_URL
                                val dataUrl = "$base/common-data/$refId"

                                val client = okhttp3.OkHttpClient.Builder()
                                    .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                                    .readTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
                                    .build()

                                val req = okhttp3.Request.Builder().url(dataUrl).get().build()
                                // use closes the response on every early return@use as well as on
                                // normal completion.
                                client.newCall(req).execute().use { resp ->
                                    val text = resp.body?.string() ?: ""
                                    android.util.Log.d("PostDetail", "common-data GET HTTP ${resp.code} body=${text.take(300)}")
                                    if (!resp.isSuccessful) {
                                        android.util.Log.e("PostDetail", "common-data GET 失败 HTTP ${resp.code}")
                                        return@use
                                    }

                                    // A body that is not valid JSON, or not an object, ends the
                                    // fetch silently, leaving the placeholder.
                                    val dataObj = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return@use

                                    // 兼容两种结构：
                                    // 1) 裸对象：{ data_type, data_content }
                                    // 2) BaseResponse 包装：{ code, msg, data:{ data_type, data_content } }
                                    val bizCode = dataObj.get("code")?.takeIf { !it.isJsonNull }?.asInt
                                    // A code field that is present and non-zero is treated as a
                                    // failure; an absent or zero code continues.
                                    if (bizCode != null && bizCode != 0) {
                                        android.util.Log.e("PostDetail", "common-data GET biz=$bizCode: ${text.take(400)}")
                                        return@use
                                    }
                                    // Unwraps data when it is present; otherwise the top-level
                                    // object itself is treated as the payload.
                                    val dObj = dataObj.getAsJsonObject("data") ?: dataObj
                                    val dataType = dObj.get("data_type")?.takeIf { !it.isJsonNull }?.asString
                                    android.util.Log.d("PostDetail", "common-data data_type=$dataType keys=${dObj.keySet()}")

                                    var cand: String? = null
                                    val contentElem = dObj.get("data_content")
                                    var mime: String? = null
                                    // data_content may be null, an object or a string. Each branch
                                    // tries to leave the Base64 text in cand and an optional type
                                    // hint in mime, which is only ever logged.
                                    if (contentElem == null || contentElem.isJsonNull) {
                                        android.util.Log.e("PostDetail", "common-data data_content is null")
                                    } else if (contentElem.isJsonObject) {
                                        // 形如 {"mime":"image/jpeg","b64":"..."}
                                        val inObj = contentElem.asJsonObject
                                        mime = inObj.get("mime")?.takeIf { !it.isJsonNull }?.asString
                                            ?: inObj.get("content_type")?.takeIf { !it.isJsonNull }?.asString
                                            ?: inObj.get("file_type")?.takeIf { !it.isJsonNull }?.asString
                                        // The keys are tried in the order b64, base64, image_b64,
                                        // and the first non-null one wins.
                                        cand = inObj.get("b64")?.takeIf { !it.isJsonNull }?.asString
                                            ?: inObj.get("base64")?.takeIf { !it.isJsonNull }?.asString
                                            ?: inObj.get("image_b64")?.takeIf { !it.isJsonNull }?.asString
                                        if (cand.isNullOrBlank()) {
                                            android.util.Log.e("PostDetail", "common-data json data_content 无 b64/base64/image_b64 key。keys=${inObj.keySet()}")
                                        }
                                    } else if (contentElem.isJsonPrimitive) {
                                        val raw = contentElem.asString
                                        // 可能后端直接返回了 base64 字符串或 JSON 字符串
                                        cand = runCatching {
                                            // A string value may itself be JSON carrying the same
                                            // mime and Base64 keys as the object form.
                                            val parsedJson = JsonParser.parseString(raw).asJsonObject
                                            mime = parsedJson.get("mime")?.takeIf { !it.isJsonNull }?.asString
                                                ?: parsedJson.get("content_type")?.takeIf { !it.isJsonNull }?.asString
                                                ?: parsedJson.get("file_type")?.takeIf { !it.isJsonNull }?.asString
                                            parsedJson.get("b64")?.asString
                                                ?: parsedJson.get("base64")?.asString
                                                ?: parsedJson.get("image_b64")?.asString
                                        }.getOrNull()
                                        if (cand.isNullOrBlank()) {
                                            // A string that is not JSON, is longer than 100
                                            // characters and does not start with http is taken as
                                            // raw Base64; shorter strings and URLs are only
                                            // logged.
                                            if (!raw.startsWith("http", ignoreCase = true) && raw.length > 100) {
                                                cand = raw
                                            } else {
                                                android.util.Log.e("PostDetail", "common-data string data_content 解析不到 base64，len=${raw.length} head=${raw.take(120)}")
                                            }
                                        }
                                    } else {
                                        android.util.Log.e("PostDetail", "common-data data_content unexpected type: ${contentElem.javaClass}")
                                    }

                                    if (cand.isNullOrBlank()) {
                                        android.util.Log.e("PostDetail", "common-data 最终未拿到 base64 字符串")
                                        return@use
                                    }
                                    // Surrounding whitespace and backticks are removed, then all
                                    // inner whitespace, so line-wrapped Base64 still decodes.
                                    var b64 = cand.trim()
                                    // 去掉可能包裹的反引号
                                    b64 = b64.trim('`')
                                    // 去掉可能的空白、换行
                                    b64 = b64.replace(Regex("\\s+"), "")

                                    val bytes = try {
                                        // Base64.decode throws IllegalArgumentException on bad
                                        // input, which is caught here and ends the fetch.
                                        android.util.Base64.decode(b64, android.util.Base64.DEFAULT)
                                    } catch (t: Throwable) {
                                        android.util.Log.e("PostDetail", "Base64 解码失败: ${t.message}, head=${b64.take(160)}", t)
                                        return@use
                                    }

                                    android.util.Log.d("PostDetail", "common-data base64 decoded: ${bytes.size} 字节, mimeHint=$mime")
                                    if (bytes.isEmpty()) {
                                        android.util.Log.e("PostDetail", "解码字节为 0，放弃渲染")
                                        return@use
                                    }

                                    val bmp = try {
                                        // BitmapFactory returns null rather than throwing for
                                        // bytes that are not a decodable image; that case is
                                        // handled just below.
                                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                                    } catch (t: Throwable) {
                                        android.util.Log.e("PostDetail", "BitmapFactory.decodeByteArray 失败", t)
                                        null
                                    }
                                    if (bmp == null) {
                                        android.util.Log.e("PostDetail", "BitmapFactory 返回 null（非合法图片字节）。bytes.size=${bytes.size} mimeHint=$mime head=${bytes.take(8).joinToString { "%02X".format(it) }}")
                                        return@use
                                    }
                                    android.util.Log.d("PostDetail", "bitmap decoded: ${bmp.width}x${bmp.height} config=${bmp.config}")

                                    // 切回主线程渲染
                                    val renderRunnable: () -> Unit = renderRunnable@{
                                        // Runs on the main thread. The bitmap is applied only if
                                        // the view's tag still equals refId, the value set
                                        // synchronously before the thread started.
                                        if ((iv.tag as? String) != refId) return@renderRunnable
                                        val hostActivity = itemView.context as? android.app.Activity
                                        // Glide refuses to start a load for a destroyed Activity,
                                        // so the render is skipped once the host is finishing or
                                        // destroyed.
                                        if (hostActivity != null && (hostActivity.isFinishing || hostActivity.isDestroyed)) return@renderRunnable
                                        // Loads the decoded bitmap with the same rounded corners
                                        // and resize listener as URL images.
                                        Glide.with(itemView.context)
                                            .load(bmp)
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .placeholder(R.drawable.ic_gallery_24)
                                            .error(R.drawable.ic_broken_image_24)
                                            .transform(RoundedCorners(marginPx))
                                            .listener(setGlideListener(imageWidth, iv, imageHeight))
                                            .into(iv)
                                    }
                                    // runOnUiThread is used when the context is an Activity,
                                    // otherwise a main-looper Handler; either way, the view and
                                    // Glide are touched only on the main thread.
                                    val activity = itemView.context as? android.app.Activity
                                    if (activity != null) {
                                        activity.runOnUiThread(renderRunnable)
                                    } else {
                                        android.os.Handler(android.os.Looper.getMainLooper()).post(renderRunnable)
                                    }
                                }
                            } catch (e: Exception) {
                                // Catches failures anywhere in the thread body, such as network
                                // errors or JSON of an unexpected shape; the image keeps its
                                // placeholder.
                                android.util.Log.e("PostDetail", "common-data 解码失败", e)
                            }
                        }.start()
                        // Skips the plain URL Glide load below, which applies only to
                        // non-common-data entries.
                        continue
                    }

                    // 加载图片
                    Glide.with(itemView.context)
                        .load(url)
                        .timeout(30_000)
                        .diskCacheStrategy(DiskCacheStrategy.ALL) // 启用缓存
                        .placeholder(R.drawable.ic_gallery_24)
                        .error(R.drawable.ic_gallery_24)
                        .transform(RoundedCorners(marginPx))
                        .listener(setGlideListener(imageWidth, iv, imageHeight))
                        .into(iv)
                }
            } catch (e: Exception) {
                // Any failure while building hides the whole image container and drops its views.
                android.util.Log.e("PostDetailAdapter", "bindImages failed", e)
                try {
                    imageContainer.removeAllViews()
                    imageContainer.visibility = View.GONE
                } catch (_: Exception) {}
            }
        }

        /**
         * Shared by both load paths. Both callbacks return false, so Glide still sets the error
         * drawable or the loaded image on the view itself.
         */
        private fun setGlideListener(imageWidth: Int, iv: ImageView, imageHeight: Int): RequestListener<Drawable> {
            return object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    return false // 让错误占位图生效
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    // 图片加载成功后，根据实际宽高调整显示高度
                    val intrinsicWidth = resource.intrinsicWidth
                    val intrinsicHeight = resource.intrinsicHeight
                    if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                        // Posted so the view has been laid out and its width is known; if the
                        // width is still 0, the computed imageWidth is used instead. For example,
                        // an 800x400 image in a 972 px wide view gives ratio 2 and height 486,
                        // replacing the 600 px starting height.
                        iv.post {
                            // 根据 ImageView 宽度和图片比例计算实际高度
                            val actualWidth = iv.width.takeIf { it > 0 } ?: imageWidth
                            val ratio = intrinsicWidth.toFloat() / intrinsicHeight.toFloat()
                            val actualHeight = (actualWidth / ratio).toInt()
                            // 更新 LayoutParams 的高度
                            val lp = iv.layoutParams
                            // The layout params are reassigned only when the height actually
                            // differs, which avoids a needless relayout.
                            if (lp != null && lp.height != actualHeight) {
                                lp.height = actualHeight
                                iv.layoutParams = lp
                            }
                        }
                    }
                    return false
                }
            }
        }

        /**
         * Unlike the images, linked apps are rebuilt from scratch on every header bind, and null
         * entries in apps are skipped.
         */
        private fun bindLinkedApps(post: ForumPost) {
            try {
                linkedAppsContainer.removeAllViews()

                val apps = post.apps
                if (apps.isNullOrEmpty()) {
                    linkedAppsContainer.visibility = View.GONE
                    return
                }

                linkedAppsContainer.visibility = View.VISIBLE
                val d = itemView.resources.displayMetrics.density

                for (app in apps.filterNotNull()) {
                    val appCard = buildLinkedAppView(app, d)
                    linkedAppsContainer.addView(appCard)
                }
            } catch (e: Exception) {
                android.util.Log.e("PostDetailAdapter", "bindLinkedApps failed", e)
                try {
                    linkedAppsContainer.removeAllViews()
                    linkedAppsContainer.visibility = View.GONE
                } catch (_: Exception) {}
            }
        }

        private fun buildLinkedAppView(app: ForumLinkedApp, density: Float): View {
            // Inflated with the container as parent but not attached, so its layoutParams are
            // LinearLayout.LayoutParams produced by the container. The cast below relies on this;
            // addView happens in bindLinkedApps.
            val v = LayoutInflater.from(itemView.context)
                .inflate(R.layout.item_app, linkedAppsContainer, false)

            val icon = v.findViewById<com.google.android.material.imageview.ShapeableImageView>(R.id.appIcon)
            val name = v.findViewById<TextView>(R.id.appName)
            val desc = v.findViewById<TextView>(R.id.appDesc)
            val stats = v.findViewById<TextView>(R.id.appStats)

            name.text = app.name
            desc.text = app.version ?: ""
            // The download count is written as a plain number followed by a fixed label.
            stats.text = "${app.downloadCount} 下载"

            // The apps icon serves as both the placeholder and the image for a failed icon load.
            Glide.with(itemView.context)
                .load(app.iconUrl)
                .placeholder(R.drawable.ic_apps_24)
                .error(R.drawable.ic_apps_24)
                .into(icon)

            v.setOnClickListener {
                try {
                    val intent = Intent(itemView.context, com.eltetor.zhshop.AppDetailActivity::class.java).apply {
                        // Passes app.id under the literal key EXTRA_APP_ID; a failure to start the
                        // activity shows a toast instead.
                        putExtra("EXTRA_APP_ID", app.id)
                    }
                    itemView.context.startActivity(intent)
                } catch (_: Exception) {
                    Toast.makeText(itemView.context, "无法打开应用详情", Toast.LENGTH_SHORT).show()
                }
            }

            val lp = v.layoutParams as LinearLayout.LayoutParams
            // Adds a 4 dp bottom gap between stacked app cards.
            lp.setMargins(0, 0, 0, (4 * density).toInt())

            return v
        }
    }

    inner class ReplyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val avatar: ImageView = view.findViewById(R.id.replyAuthorAvatar)
        private val name: TextView = view.findViewById(R.id.replyAuthorName)
        private val time: TextView = view.findViewById(R.id.replyTime)
        private val content: TextView = view.findViewById(R.id.replyContent)

        fun bind(reply: ForumReply) {
            try {
                // Uses the same name fallback order as the header.
                val displayName = reply.nickname ?: reply.authorName ?: reply.author?.username ?: "匿名用户"
                name.text = displayName
                val t = (reply.createdAt ?: "").take(10)
                time.text = if (t.isBlank()) "-" else t
                // Reply content is shown as-is, without the JSON extraction or markup stripping
                // applied to the post body.
                content.text = reply.content ?: ""

                // 点击用户名查看主页信息
                val uid = reply.author?.id ?: reply.authorId ?: reply.userId
                val avatarUrl = reply.author?.avatarUrl
                avatar.visibility = View.GONE  // 隐藏头像，只显示用户名
                // The identifier falls back from author id to authorId to userId, then to the
                // display name.
                name.setOnClickListener { UserProfileDialog.show(itemView.context, uid ?: displayName, displayName, avatarUrl) }
            } catch (e: Exception) {
                // This fallback sets only the content; the name and time keep whatever they showed
                // before.
                android.util.Log.e("PostDetailAdapter", "reply bind failed", e)
                try {
                    content.text = reply.content ?: ""
                } catch (_: Exception) {}
            }
        }
    }
}
