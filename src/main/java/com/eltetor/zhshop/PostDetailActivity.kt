/*
 * Shows one forum post with its replies in a Wear list, loading both from the server in two
 * chained requests. A caller can hand over a post through pendingPost, which is drawn at once;
 * otherwise only the post id from the intent is used. fetchPostAndReplies resolves the post,
 * parsePost picks the best ForumPost among many possible response shapes, then fetchReplies loads
 * the replies and parseReplies flattens and de-duplicates them before adapter.setData replaces the
 * list. Network callbacks run on OkHttp worker threads, so every view change is posted with
 * runOnUiThread. fallbackCachedPost lets reply loading continue when the post request fails or
 * yields nothing usable.
 */
package com.eltetor.zhshop

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.wear.widget.WearableRecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.eltetor.zhshop.api.ListStyleManager
import com.eltetor.zhshop.api.NetworkClient
import com.eltetor.zhshop.model.ForumCategory
import com.eltetor.zhshop.model.ForumPost
import com.eltetor.zhshop.model.ForumReply
import com.eltetor.zhshop.ui.PostDetailAdapter
import com.eltetor.zhshop.widget.BackgroundStyleManager
import com.eltetor.zhshop.widget.LoadingView
import com.eltetor.zhshop.widget.SpringItemAnimator

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

class PostDetailActivity : BaseActivity() {

    companion object {
        /** Post handed over by the caller before starting this screen; consumed once in onCreate */
        @JvmStatic
        @Volatile
        var pendingPost: ForumPost? = null
    }

    /**
     * One Gson instance shared by parsePost, addCandidates, parseReplies and tryArrayToList.
     */
    private val gson = Gson()
    private lateinit var recyclerView: WearableRecyclerView
    private lateinit var progressBar: LoadingView
    private lateinit var fabReply: FloatingActionButton
    private lateinit var adapter: PostDetailAdapter
    /**
     * Starts as the intent extra and is replaced by the handed-over post's id; read later by the
     * reply button and by the refresh after a reply.
     */
    private var postId: String? = null
    /**
     * Set only in onCreate from pendingPost, so it stays null when the screen is opened with just
     * an id, and failures then end in a toast instead of a reply load.
     */
    private var fallbackCachedPost: ForumPost? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_detail)
        BackgroundStyleManager.apply(this, BackgroundStyleManager.BgMode.FORUM)

        // May be null; if there is also no pendingPost, nothing is fetched and the reply button
        // passes a null id.
        postId = intent.getStringExtra("EXTRA_POST_ID")

        recyclerView = findViewById(R.id.postDetailRecyclerView)
        progressBar = findViewById(R.id.postDetailProgressBar)
        fabReply = findViewById(R.id.fabReply)

        // Must run before any adapter.setData call, because adapter is lateinit and is created
        // there.
        setupRecyclerView()

        val initialPost = pendingPost
        pendingPost = null // read once then clear
        if (initialPost != null) {
            // The handed-over post's id takes priority over the id from the intent extra.
            postId = initialPost.id
            fallbackCachedPost = initialPost
            // no item animation for the initial cached render
            recyclerView.itemAnimator = null
            // Replies start empty so the post shows at once; the fetch below later replaces both
            // post and replies.
            adapter.setData(initialPost, emptyList())
            fetchPostAndReplies(initialPost.id)
        } else {
            // With neither a handed-over post nor an id extra, the list stays empty.
            postId?.let { fetchPostAndReplies(it) }
        }

        fabReply.setOnClickListener {
            val intent = Intent(this, CreateItemActivity::class.java).apply {
                putExtra("EXTRA_IS_REPLY", true)
                putExtra("EXTRA_POST_ID", postId)
            }
            // Request code 1002 must match the check in onActivityResult for the refresh to
            // happen.
            startActivityForResult(intent, 1002)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other code, or a cancelled reply screen, leaves the page as it is.
        if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
            // refresh current page after reply succeeds
            postId?.let { fetchPostAndReplies(it) }
        }
    }

    private fun setupRecyclerView() {
        // onResume applies the list style again each time the screen returns.
        ListStyleManager.applyToRecyclerView(this, recyclerView)

        // spring item animation; failures are ignored
        runCatching {
            recyclerView.itemAnimator = SpringItemAnimator()
        }

        adapter = PostDetailAdapter()
        recyclerView.adapter = adapter
    }

    /**
     * First step of the chain: this request only resolves the post, and fetchReplies then makes
     * the second request and updates the adapter. The progress bar is hidden only on paths that
     * end here; otherwise fetchReplies hides it.
     */
    private fun fetchPostAndReplies(id: String) {
        runOnUiThread { progressBar.visibility = View.VISIBLE }

        val url = "${NetworkClient.BASE_URL}/forum/posts/$id"
        Log.d("PostDetail", "Fetching post: $url")

        val request = Request.Builder().url(url).build()
        NetworkClient.getClient(this).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("PostDetail", "Request failed", e)

                // on network failure, load replies for the cached post if there is one
                val fb = fallbackCachedPost?.takeIf { !it.id.isNullOrEmpty() }
                // A cached post with a missing or empty id is not used, since the reply URL is
                // built from it.
                if (fb != null) {
                    Log.w("PostDetail", "network failed, fallback to cached post for replies")
                    fetchReplies(fb)
                    return
                }

                runOnUiThread {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this@PostDetailActivity, "网络连接失败", Toast.LENGTH_SHORT).show()
                    // The error background is shown for 2000 ms, then the forum background is
                    // restored through a delayed post on the list view.
                    BackgroundStyleManager.apply(this@PostDetailActivity, BackgroundStyleManager.BgMode.ERROR)
                    recyclerView.postDelayed({ BackgroundStyleManager.apply(this@PostDetailActivity, BackgroundStyleManager.BgMode.FORUM) }, 2000)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path; string() reads the whole body into
                // memory.
                response.use {
                    val respBody = response.body?.string()
                    Log.d("PostDetail", "Response: $respBody")

                    if (response.isSuccessful && respBody != null) {
                        // parsePost already returns null for text that is not JSON; this catch
                        // covers errors thrown while building candidates.
                        val fullPost = try {
                            parsePost(respBody, id)
                        } catch (e: Exception) {
                            Log.e("PostDetail", "Parse error", e)
                            null
                        }

                        // Order of preference: the freshly parsed post if it has an id, then the
                        // cached post, then nothing. A successful reply load shows whichever post
                        // was chosen here.
                        val mainPost = when {
                            fullPost != null && !fullPost.id.isNullOrEmpty() -> fullPost
                            fallbackCachedPost != null && !fallbackCachedPost?.id.isNullOrEmpty() -> fallbackCachedPost?.also {
                                Log.w("PostDetail", "API parse failed, use cached post for replies")
                            }
                            else -> null
                        }

                        if (mainPost != null) {
                            fetchReplies(mainPost)
                        } else {
                            runOnUiThread {
                                progressBar.visibility = View.GONE
                                Toast.makeText(this@PostDetailActivity, "未找到该帖子", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } else {
                        // Non-2xx codes or an empty body use the same cached-post fallback as a
                        // network failure.
                        val fb = fallbackCachedPost?.takeIf { !it.id.isNullOrEmpty() }
                        if (fb != null) {
                            fetchReplies(fb)
                        } else {
                            runOnUiThread {
                                progressBar.visibility = View.GONE
                                Toast.makeText(this@PostDetailActivity, "错误: ${response.code}", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Collects candidate posts from every place a post may sit: data.post, data, data.data.post,
     * data.data, the first element of data.list or of a data array, the root object and the first
     * element of root.list, or the first element of a root array. Each place can add up to two
     * candidates through addCandidates. The first candidate, in that order, whose id equals
     * fallbackId wins, so data.post beats the root object; otherwise the highest score wins, and
     * null is returned when no candidate has an id.
     */
    private fun parsePost(body: String, fallbackId: String): ForumPost? {
        val root: JsonElement = try {
            gson.fromJson(body, JsonElement::class.java)
        } catch (e: Exception) {
            Log.e("PostDetail", "parsePost: not json", e)
            return null
        }

        val candidates = mutableListOf<ForumPost>()

        if (root.isJsonObject) {
            val obj = root.asJsonObject

            if (obj.has("data") && !obj.get("data").isJsonNull) {
                val dataElem = obj.get("data")
                if (dataElem.isJsonObject) {
                    val dataObj = dataElem.asJsonObject
                    if (dataObj.has("post") && !dataObj.get("post").isJsonNull) {
                        addCandidates(candidates, dataObj.get("post"))
                    }
                    addCandidates(candidates, dataObj)
                    if (dataObj.has("data")) {
                        val nested = dataObj.get("data")
                        if (nested.isJsonObject) {
                            val nestedObj = nested.asJsonObject
                            if (nestedObj.has("post") && !nestedObj.get("post").isJsonNull) {
                                addCandidates(candidates, nestedObj.get("post"))
                            }
                            addCandidates(candidates, nestedObj)
                        }
                    }
                    if (dataObj.has("list") && dataObj.get("list").isJsonArray) {
                        val arr = dataObj.getAsJsonArray("list")
                        if (arr.size() > 0) addCandidates(candidates, arr.get(0))
                    }
                } else if (dataElem.isJsonArray) {
                    val arr = dataElem.asJsonArray
                    if (arr.size() > 0) addCandidates(candidates, arr.get(0))
                }
            }

            addCandidates(candidates, obj)

            if (obj.has("list") && obj.get("list").isJsonArray) {
                val arr = obj.getAsJsonArray("list")
                if (arr.size() > 0) addCandidates(candidates, arr.get(0))
            }

        } else if (root.isJsonArray) {
            val arr = root.asJsonArray
            if (arr.size() > 0) addCandidates(candidates, arr.get(0))
        }

        // Candidates without an id are dropped, so a response holding no ids anywhere gives null.
        val validCandidates = candidates.filter { !it.id.isNullOrEmpty() }

        val idMatched = validCandidates.firstOrNull { it.id == fallbackId }
        if (idMatched != null) return idMatched

        // fallback scoring, prefer candidates with more text and images
        fun score(p: ForumPost): Int {
            val contentScore = p.content?.length ?: 0
            val shortScore = p.shortContent?.length ?: 0
            val titleScore = p.title.length
            val imgScore = (p.imageUrls?.size ?: 0) + (p.attachments?.size ?: 0)
            // Each image or attachment counts as 50 characters; for example 120 content
            // characters, no short content, a 10-character title and 2 images score 120 + 0 + 10 +
            // 100 = 230.
            return contentScore + shortScore + titleScore + imgScore * 50
        }

        return validCandidates.maxByOrNull { score(it) }
    }

    /**
     * Adds the reflective Gson parse of the element, then a second, looser post built on top of
     * it, so one JSON object usually yields two candidates. An element Gson cannot map to
     * ForumPost gives no first candidate.
     */
    private fun addCandidates(candidates: MutableList<ForumPost>, element: JsonElement) {
        val p = try {
            gson.fromJson(element, ForumPost::class.java)
        } catch (_: Exception) {
            null
        }
        if (p != null) candidates.add(p)

        // Only objects can be read field by field; array or primitive elements contribute at most
        // the Gson result.
        val loose = if (element.isJsonObject) tryFillFromObject(element.asJsonObject, p) else null
        if (loose != null) candidates.add(loose)
    }

    /** builds a ForumPost from loosely named JSON fields, keeping values already set in base */
    private fun tryFillFromObject(obj: JsonObject, base: ForumPost?): ForumPost? {
        // With no id in the JSON and none from Gson, no loose candidate is built.
        if (!obj.has("id") && base?.id.isNullOrEmpty()) return null
        val b = base ?: ForumPost()

        // A non-empty id from the Gson parse wins; otherwise the JSON id is read as a string, so a
        // numeric id becomes its text form.
        val id = b.id.ifEmpty {
            obj.get("id")?.takeIf { !it.isJsonNull }?.asString ?: ""
        }
        if (id.isEmpty()) return null

        // Returns the first key whose value reads as a non-blank string; objects and arrays fail
        // asString inside runCatching and the next key is tried. from lets the same search run
        // over a nested object.
        fun pickStr(vararg keys: String, fallback: String? = null, from: JsonObject = obj): String? {
            for (k in keys) {
                val e = from.get(k)
                if (e != null && !e.isJsonNull) {
                    runCatching { e.asString }
                        .getOrNull()
                        ?.takeIf { it.isNotBlank() }
                        ?.let { return it }
                }
            }
            return fallback
        }
        // The first key holding a primitive that reads as an int decides; a value that fails to
        // convert is skipped and the next key is tried.
        fun pickInt(vararg keys: String, fallback: Int = 0): Int {
            for (k in keys) {
                val e = obj.get(k)
                if (e != null && !e.isJsonNull) {
                    runCatching {
                        if (e.isJsonPrimitive) return e.asInt
                    }
                }
            }
            return fallback
        }
        // Only primitives are read, and the first key whose primitive reads without error decides
        // the result.
        fun pickBool(vararg keys: String, fallback: Boolean = false): Boolean {
            for (k in keys) {
                val e = obj.get(k)
                if (e != null && !e.isJsonNull) {
                    runCatching {
                        if (e.isJsonPrimitive) return e.asBoolean
                    }
                }
            }
            return fallback
        }
        // Returns the first key whose array yields at least one string. Primitives are taken as
        // text, and objects give their first present URL field; an empty or unusable array moves
        // on to the next key.
        fun pickStringList(vararg keys: String): List<String>? {
            for (k in keys) {
                val e = obj.get(k) ?: continue
                if (e.isJsonArray) {
                    val arr = e.asJsonArray
                    val out = mutableListOf<String>()
                    for (i in 0 until arr.size()) {
                        val x = arr[i]
                        if (x != null && !x.isJsonNull) {
                            runCatching {
                                when {
                                    x.isJsonPrimitive -> out.add(x.asString)
                                    x.isJsonObject -> {
                                        val o = x.asJsonObject
                                        val urlKeys = listOf("url", "file_url", "image_url", "src", "path")
                                        for (uk in urlKeys) {
                                            val v = o.get(uk)?.takeIf { !it.isJsonNull }?.asString
                                            if (v != null) {
                                                if (v.isNotBlank()) out.add(v)
                                                // The first URL key that is present ends the search
                                                // in this object, even when its value is blank and
                                                // nothing was added.
                                                break
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (out.isNotEmpty()) return out
                }
            }
            return null
        }

        // For these text and count fields the JSON value wins and the base value is used only when
        // no key gives one.
        val content = pickStr("content", "body", "raw_content", "raw", "text", "message", "html", "description", fallback = b.content)
        val shortContent = pickStr("short_content", "summary", "excerpt", "brief", "digest", fallback = b.shortContent)
        // Title and creation time never end up null; they fall back to an empty string.
        val title = pickStr("title", "subject", "headline", fallback = b.title) ?: ""
        val authorName = pickStr("author_name", "author_display", "display_name", "poster_name", "poster", "username", fallback = b.authorName)
        val nickname = pickStr("nickname", "nick_name", "nick", "author_nickname", "display_name", fallback = b.nickname)
        val createdAt = pickStr("created_at", "create_time", "created", "publish_time", "time", fallback = b.createdAt) ?: ""
        val viewCount = pickInt("view_count", "views", "reads", "view_num", "read_count", "hit_count", fallback = b.viewCount)
        val replyCount = pickInt("reply_count", "replies_count", "comments_count", "comment_count", "comments", fallback = b.replyCount)

        // image list: base value first, otherwise from list fields
        val imgFromList = b.imageUrls
            ?: pickStringList("image_urls", "images", "image_list", "pics", "photos", "pictures", "image_files", "attachments", "media", "gallery")
            ?: emptyList()

        // collect cover candidates from single-value fields
        val coverCandidates = mutableListOf<String>()
        val singleCoverKeys = listOf(
            "cover", "cover_url", "cover_image", "cover_image_url",
            "thumbnail", "thumb", "thumb_url", "thumbnail_url",
            "image", "image_url", "main_image", "main_pic",
            "poster", "poster_url", "feature_image", "featured_image",
            "feature_image_url", "featured_image_url", "og_image", "og_image_url",
            "hero", "hero_image", "hero_url", "avatar", "avatar_url",
            "screenshot", "screenshot_url", "photo", "photo_url",
            "banner", "banner_url", "banner_image"
        )
        // Each key adds at most one URL, and these come first in the final image list, ahead of
        // list images and attachments.
        for (k in singleCoverKeys) {
            val v = obj.get(k)
            val s = if (v != null && !v.isJsonNull) {
                runCatching { v.asString }.getOrNull()?.takeIf { it.isNotBlank() }
            } else null
            if (s != null) coverCandidates.add(s)
        }

        // collect image urls from attachment arrays
        val attachCandidates = mutableListOf<String>()
        listOf("attachments", "media", "files").forEach { listKey ->
            val attElem = obj.get(listKey)
            if (attElem != null && attElem.isJsonArray) {
                val arr = attElem.asJsonArray
                for (i in 0 until arr.size()) {
                    val it = arr[i]
                    if (it == null || it.isJsonNull) continue
                    if (!it.isJsonObject) continue
                    val o = it.asJsonObject
                    val mime = pickStr("type", "mime", "mimeType", "content_type", "fileType", fallback = null, from = o)
                    val url = pickStr("url", "file_url", "image_url", "src", "path", fallback = null, from = o)
                    // An entry counts as an image if its type mentions image, or its URL ends in
                    // an image extension, optionally followed by a query; for example a URL ending
                    // in .JPG?x=1 matches.
                    val looksImage = (mime?.contains("image", ignoreCase = true) == true) ||
                            (url?.let { u -> Regex("\\.(png|jpe?g|gif|webp|bmp|svg)(\\?|$)", RegexOption.IGNORE_CASE).containsMatchIn(u) } == true)
                    if (looksImage) {
                        val realUrl = pickStr("url", "file_url", "image_url", "src", "path", fallback = null, from = o)
                        if (!realUrl.isNullOrBlank()) attachCandidates.add(realUrl)
                    }
                }
            }
        }

        // distinct keeps the first occurrence; a cover a, a list [a, b] and attachments [b] give
        // [a, b].
        val finalImages = (coverCandidates + imgFromList + attachCandidates).distinct()
        // An empty result becomes null, which the scoring in parsePost counts as zero images.
        val imageUrls = if (finalImages.isEmpty()) null else finalImages

        val likeCount = pickInt("like_count", "likes", "up_count", "vote_up", fallback = b.likeCount)

        // parse board/category names from multiple possible fields
        fun nestedName(objParam: JsonObject, key: String): String? {
            val e = objParam.get(key) ?: return null
            if (!e.isJsonObject) return null
            return pickStr("name", "title", "display_name", fallback = null, from = e.asJsonObject)
        }
        // A board name already present in the base wins over any nested JSON name.
        val boardName = b.board?.name ?: nestedName(obj, "board") ?: nestedName(obj, "category")
        ?: nestedName(obj, "category_info") ?: nestedName(obj, "board_info")
        val primaryName = boardName
        // Keeps the base board's other fields and only replaces its name; without a base board a
        // new category holding only the name is made.
        val boardFixed = if (primaryName != null) {
            b.board?.copy(name = primaryName) ?: ForumCategory(name = primaryName)
        } else {
            b.board
        }

        // Unlike the text fields, base ids win and JSON is read only when the base value is null.
        val authorId = b.authorId ?: pickStr("author_id", "user_id", "poster_id", fallback = null)
        val boardId = b.boardId ?: pickStr("board_id", "category_id", fallback = null)
        // Both ids accept category_id and board_id in swapped order, so either key can fill both
        // fields.
        val categoryId = b.categoryId ?: pickStr("category_id", "board_id", fallback = null)
        val category = b.category ?: boardFixed
        val tags = b.tags ?: pickStringList("tags", "tag_list")

        // The pinned keys feed both isTop and isPinned, so a JSON pinned flag sets both.
        val isTop = pickBool("is_top", "top", "is_pinned", "pinned", fallback = b.isTop)
        val isEssence = pickBool("is_essence", "essence", "is_digest", "digest", fallback = b.isEssence)
        val isPinned = pickBool("is_pinned", "pinned", fallback = b.isPinned)
        val isLocked = pickBool("is_locked", "locked", fallback = b.isLocked)

        // author, apps and attachments come only from the base; no loose JSON reading fills them.
        return ForumPost(
            id = id,
            title = title,
            content = content,
            authorId = authorId,
            author = b.author,
            authorName = authorName,
            nickname = nickname,
            boardId = boardId,
            categoryId = categoryId,
            category = category,
            board = boardFixed,
            viewCount = viewCount,
            replyCount = replyCount,
            likeCount = likeCount,
            createdAt = createdAt,
            isTop = isTop,
            isEssence = isEssence,
            isPinned = isPinned,
            isLocked = isLocked,
            imageUrls = imageUrls,
            shortContent = shortContent,
            tags = tags,
            apps = b.apps,
            attachments = b.attachments
        )
    }

    /**
     * Second step of the chain. Only a successful response replaces the adapter data; a network
     * error or non-2xx code just hides the progress bar and leaves whatever is already shown, such
     * as the cached post with no replies.
     */
    private fun fetchReplies(post: ForumPost) {
        runOnUiThread { progressBar.visibility = View.VISIBLE }

        val replyUrl = "${NetworkClient.BASE_URL}/forum/posts/${post.id}/replies"
        Log.d("PostDetail", "Fetching replies: $replyUrl")

        val replyRequest = Request.Builder().url(replyUrl).build()
        NetworkClient.getClient(this).newCall(replyRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { progressBar.visibility = View.GONE }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val replyBody = response.body?.string()
                    Log.d("PostDetail", "Replies response: $replyBody")

                    if (response.isSuccessful && replyBody != null) {
                        // An unparsable body still shows the chosen post, with an empty reply
                        // list.
                        val replies = try {
                            parseReplies(replyBody)
                        } catch (e: Exception) {
                            Log.e("PostDetail", "parse replies failed", e)
                            emptyList()
                        }

                        runOnUiThread {
                            progressBar.visibility = View.GONE

                            // ensure animator exists
                            if (recyclerView.itemAnimator == null) {
                                // Puts back the animator that onCreate removed for the first
                                // cached render, so this update and later refreshes animate.
                                recyclerView.itemAnimator = SpringItemAnimator()
                            }

                            adapter.setData(post, replies)
                        }
                    } else {
                        runOnUiThread { progressBar.visibility = View.GONE }
                    }
                }
            }
        })
    }

    /**
     * Accepts a root object, searched through tryObjToList, or a root array mapped directly; any
     * other JSON gives an empty list.
     */
    private fun parseReplies(body: String): List<ForumReply> {
        val root: JsonElement = try {
            gson.fromJson(body, JsonElement::class.java)
        } catch (_: Exception) {
            return emptyList()
        }

        val out = mutableListOf<ForumReply>()

        when {
            root.isJsonObject -> {
                val obj = root.asJsonObject
                out.addAll(tryObjToList(obj))
            }
            root.isJsonArray -> {
                val arr = root.asJsonArray
                // normal path: JsonArray -> List<ForumReply>
                val parsed = tryArrayToList(arr)
                // A null result means Gson could not map the array, and no replies are taken from
                // it.
                if (parsed != null) out.addAll(parsed)
            }
        }

        // de-duplicate by id and content fallback
        val seen = HashSet<String>()
        val dedup = mutableListOf<ForumReply>()
        for (r in out) {
            // Replies without an id are keyed by content plus creation time; content hi and time
            // t1 give the key hit1, and a null part appears as the text null.
            val key = r.id.orEmpty().ifEmpty { "${r.content}${r.createdAt}" }
            // The first reply with a given key is kept and later duplicates are dropped, so the
            // order of out is preserved.
            if (seen.add(key)) dedup.add(r)
        }
        return dedup
    }

    /**
     * Returns null when any element fails to map, discarding the whole array; JSON null entries
     * are removed from a successful result.
     */
    private fun tryArrayToList(arr: JsonArray): List<ForumReply>? {
        return try {
            val type = object : TypeToken<List<ForumReply>>() {}.type
            gson.fromJson<List<ForumReply>>(arr, type)?.filterNotNull() ?: emptyList()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Reads every listed array key rather than stopping at the first, so a reply present under
     * both list and replies appears twice until parseReplies removes duplicates. Nested data
     * objects are searched recursively, as deep as the JSON nests them.
     */
    private fun tryObjToList(obj: JsonObject): List<ForumReply> {
        val out = mutableListOf<ForumReply>()

        // array fields that may hold replies
        val arrayKeys = listOf("list", "replies", "items", "records")
        for (k in arrayKeys) {
            if (obj.has(k) && obj.get(k).isJsonArray) {
                val a = obj.getAsJsonArray(k)
                val parsed = tryArrayToList(a)
                if (parsed != null) out.addAll(parsed)
            }
        }

        // data may be an array or a nested object
        if (obj.has("data") && !obj.get("data").isJsonNull) {
            val d = obj.get("data")
            if (d.isJsonArray) {
                val parsed = tryArrayToList(d.asJsonArray)
                if (parsed != null) out.addAll(parsed)
            } else if (d.isJsonObject) {
                val nestedData = d.asJsonObject
                out.addAll(tryObjToList(nestedData))
            }
        }

        return out
    }

    override fun onResume() {
        super.onResume()
        // Guards the lateinit view so this call cannot throw if the list was never bound.
        if (::recyclerView.isInitialized) {
            ListStyleManager.applyToRecyclerView(this, recyclerView)
        }
        // Runs on every return to the foreground, which also replaces the error background if it
        // is still showing.
        BackgroundStyleManager.apply(this, BackgroundStyleManager.BgMode.FORUM)
    }
}
