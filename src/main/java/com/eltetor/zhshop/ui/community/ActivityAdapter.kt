/*
 * Shows a fixed list of Activity records in a RecyclerView, inflating one item binding per row.
 * bind turns the known activity types into short Chinese phrases, falling back to the raw type
 * string, then fills in the content and time. The optional click callback is attached only when
 * one is supplied, and the same class serves as FeedAdapter through the typealias at the end.
 */
package com.eltetor.zhshop.ui.community

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.eltetor.zhshop.data.model.Activity
import com.eltetor.zhshop.databinding.ItemActivityBinding

class ActivityAdapter(
    private val activities: List<Activity>,
    private val onClick: ((Activity) -> Unit)? = null
) : RecyclerView.Adapter<ActivityAdapter.ActivityViewHolder>() {

    inner class ActivityViewHolder(val binding: ItemActivityBinding) : 
        RecyclerView.ViewHolder(binding.root) {
        fun bind(activity: Activity) {
            // 根据活动类型显示不同的文本
            binding.tvActivityType.text = when (activity.activityType) {
                "review" -> "发表了评价"
                "upload" -> "上传了应用"
                "follow" -> "关注了用户"
                else -> activity.activityType
            }
            
            binding.tvContent.text = activity.content
            // A null timestamp shows as blank text instead of "null".
            binding.tvTime.text = activity.createdAt ?: ""
            // onClick is fixed for the whole adapter, so either every row gets a listener or none
            // does; each listener captures the activity bound on this pass.
            onClick?.let { click -> binding.root.setOnClickListener { click(activity) } }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActivityViewHolder {
        val binding = ItemActivityBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ActivityViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ActivityViewHolder, position: Int) {
        holder.bind(activities[position])
    }

    override fun getItemCount(): Int = activities.size
}

/** 信息流列表与用户动态列表同一个适配器（FeedItem 即 Activity），点击条目回调 onClick */
typealias FeedAdapter = ActivityAdapter
