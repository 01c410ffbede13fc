/*
 * Builds an about page in one RecyclerView. Three fixed rows come first (an intro video, a title
 * and a section header), then one row per team member, then a version footer. The row type depends
 * only on the position, and the member count is fixed by the list given at construction. The video
 * row gives its views to onVideoReady once, and stops playback when it is recycled. Stopping
 * clears its flag, so the next bind gives the views over again.
 */
package com.eltetor.zhshop.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.imageview.ShapeableImageView
import com.eltetor.zhshop.R
import com.eltetor.zhshop.api.CardStyleManager
import com.eltetor.zhshop.widget.LoadingView

class TeamAdapter(
    private val members: List<TeamMember>,
    private val onVideoReady: (VideoView, ImageView, LoadingView) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_VIDEO = 0
        private const val TYPE_ABOUT_TITLE = 1
        private const val TYPE_SECTION = 2
        private const val TYPE_MEMBER = 3
        private const val TYPE_FOOTER = 4
    }

    /**
     * With 2 members, positions 0 to 2 are fixed rows, 3 and 4 are members, and 5 is the footer.
     * That is six rows, which matches getItemCount.
     */
    override fun getItemViewType(position: Int): Int = when (position) {
        0 -> TYPE_VIDEO
        1 -> TYPE_ABOUT_TITLE
        2 -> TYPE_SECTION
        in 3..members.size + 2 -> TYPE_MEMBER
        else -> TYPE_FOOTER
    }

    /**
     * This is four fixed rows plus the members. With no members the range 3..2 is empty, so
     * position 3 is the footer.
     */
    override fun getItemCount(): Int = members.size + 4

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any type not matched above, in practice TYPE_MEMBER, inflates the member layout.
        return when (viewType) {
            TYPE_VIDEO -> {
                val v = inflater.inflate(R.layout.item_about_video, parent, false)
                VideoViewHolder(v)
            }
            TYPE_ABOUT_TITLE -> {
                val v = inflater.inflate(R.layout.item_about_title, parent, false)
                AboutTitleViewHolder(v)
            }
            TYPE_SECTION -> {
                val v = inflater.inflate(R.layout.item_section_header, parent, false)
                SectionViewHolder(v)
            }
            TYPE_FOOTER -> {
                val v = inflater.inflate(R.layout.item_footer, parent, false)
                FooterViewHolder(v)
            }
            else -> {
                val v = inflater.inflate(R.layout.item_team_member, parent, false)
                MemberViewHolder(v)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        CardStyleManager.apply(holder.itemView)
        // The title holder has nothing to bind, so no branch matches it. Member positions are
        // offset by the three leading rows, so position 3 binds members[0].
        when (holder) {
            is VideoViewHolder -> holder.bind()
            is SectionViewHolder -> holder.bind("开发团队")
            is MemberViewHolder -> holder.bind(members[position - 3])
            is FooterViewHolder -> holder.bind()
        }
    }

    /**
     * Playback is stopped only for the video row, after the base class handles recycling.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is VideoViewHolder) {
            holder.stopVideo()
        }
    }

    inner class VideoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val videoView: VideoView = view.findViewById(R.id.introVideo)
        private val videoCover: ImageView = view.findViewById(R.id.videoCover)
        private val videoProgress: LoadingView = view.findViewById(R.id.videoProgress)
        /**
         * This flag keeps a rebind of the same attached holder from calling onVideoReady again
         * while the video is already set up.
         */
        private var isVideoInitialized = false

        fun bind() {
            // The flag is set before the callback, so the callback runs at most once until
            // stopVideo resets the flag.
            if (isVideoInitialized) return
            isVideoInitialized = true
            onVideoReady(videoView, videoCover, videoProgress)
        }

        fun stopVideo() {
            // Any exception from stopPlayback is ignored, and the flag is reset either way, so the
            // next bind sets the video up again.
            runCatching { videoView.stopPlayback() }
            isVideoInitialized = false
        }
    }

    /** 关于页标题 */
    inner class AboutTitleViewHolder(view: View) : RecyclerView.ViewHolder(view)

    inner class SectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.sectionTitle)
        fun bind(text: String) { title.text = text }
    }

    inner class MemberViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val avatar: ShapeableImageView = view.findViewById(R.id.memberAvatar)
        private val nameView: TextView = view.findViewById(R.id.memberName)
        private val roleView: TextView = view.findViewById(R.id.memberRole)

        fun bind(member: TeamMember) {
            nameView.text = member.name
            roleView.text = member.role
            Glide.with(itemView.context)
                .load("file:///android_asset/${member.avatarPath}")
                .placeholder(R.drawable.ic_broken_image_24)
                .into(avatar)
        }
    }

    /** 版本号页脚 */
    inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val versionText: TextView = view.findViewById(R.id.versionText)

        fun bind() {
            // If the package lookup throws, the footer shows just the bare name. The long version
            // code is narrowed with toInt, which keeps only its low 32 bits.
            versionText.text = runCatching {
                val ctx = itemView.context
                val pm = ctx.packageManager
                val pi = pm.getPackageInfo(ctx.packageName, 0)
                "zhshop v${pi.versionName} (${pi.longVersionCode.toInt()})"
            }.getOrDefault("zhshop")
        }
    }

    /**
     * avatarPath is joined onto the asset URL prefix in MemberViewHolder, so it must not start
     * with a scheme.
     */
    data class TeamMember(val name: String, val role: String, val avatarPath: String)
}
