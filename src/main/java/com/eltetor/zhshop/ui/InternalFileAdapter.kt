/*
 * Shows file entries in a RecyclerView, drawing folders, APKs, images and other files in different
 * ways, and can track a multi-select state that is stored on each FileItem itself. submitList
 * replaces the whole list. selectAll and card taps flip isSelected directly on the shared items
 * and report the new selected count through onSelectionChanged. Each bind sets visibility and
 * styling for its own branch, because holders are recycled across items. Image thumbnails are
 * decoded on a background thread and applied only if the ImageView's tag still holds the same
 * path.
 */
package com.eltetor.zhshop.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.eltetor.zhshop.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * isMultiSelect is fixed for the adapter's lifetime. It decides whether tapping a file toggles
 * selection or calls onItemClick, while tapping a folder always calls onItemClick.
 */
class InternalFileAdapter(
    private val context: Context,
    private val isMultiSelect: Boolean,
    private val onItemClick: (FileItem) -> Unit,
    private val onItemLongClick: ((FileItem) -> Unit)? = null,
    private val onSelectionChanged: ((Int) -> Unit)? = null
) : RecyclerView.Adapter<InternalFileAdapter.FileViewHolder>() {

    private val itemList = mutableListOf<FileItem>()
    /**
     * One formatter is shared by all holders and is used only from bind.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

    /**
     * Rebinds everything and then reports the selected count, because incoming items may already
     * carry isSelected = true. For example, three preselected items report 3, and an empty list
     * reports 0.
     */
    fun submitList(newItems: List<FileItem>) {
        itemList.clear()
        itemList.addAll(newItems)
        notifyDataSetChanged()
        onSelectionChanged?.invoke(getSelectedItems().size)
    }

    /**
     * Returns the live backing list, not a copy, so a later submitList changes what earlier
     * callers hold.
     */
    fun getItems(): List<FileItem> = itemList

    /**
     * Scans every item on each call, and it runs after every toggle, so its cost grows with the
     * list size.
     */
    fun getSelectedItems(): List<FileItem> {
        return itemList.filter { it.isSelected }
    }

    /**
     * Only selectable non-directory items change, so an unselectable item that was already
     * selected stays counted after selectAll(false). Redraw and the callback happen only when at
     * least one item flipped; for example, selectAll(true) on a list that is already fully
     * selected does nothing.
     */
    fun selectAll(select: Boolean) {
        var changed = false
        itemList.forEach {
            if (!it.isDirectory && it.isSelectable && it.isSelected != select) {
                it.isSelected = select
                changed = true
            }
        }
        if (changed) {
            notifyDataSetChanged()
            onSelectionChanged?.invoke(getSelectedItems().size)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_internal_file_entry, parent, false)
        return FileViewHolder(view)
    }

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        // position indexes itemList directly, so it must match the list most recently submitted.
        val item = itemList[position]
        holder.bind(item)
    }

    override fun getItemCount(): Int = itemList.size

    /**
     * Declared inner so it can reach the adapter's context, flags, callbacks and dateFormat.
     */
    inner class FileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val card: MaterialCardView = itemView.findViewById(R.id.cardFileItem)
        private val ivIcon: ImageView = itemView.findViewById(R.id.ivFileIcon)
        private val ivThumbnail: ImageView = itemView.findViewById(R.id.ivFileThumbnail)
        private val tvName: TextView = itemView.findViewById(R.id.tvFileName)
        private val tvInfo: TextView = itemView.findViewById(R.id.tvFileInfo)
        private val tvApkMeta: TextView = itemView.findViewById(R.id.tvApkSubMeta)
        private val cbSelect: CheckBox = itemView.findViewById(R.id.cbSelect)
        private val ivArrow: ImageView = itemView.findViewById(R.id.ivArrow)

        fun bind(item: FileItem) {
            tvName.text = item.name

            if (item.isDirectory) {
                // 文件夹专属渲染
                ivThumbnail.visibility = View.GONE
                ivIcon.visibility = View.VISIBLE
                ivIcon.setImageResource(R.drawable.ic_folder_24)
                ivIcon.setColorFilter(ContextCompat.getColor(context, R.color.primary))
                ivArrow.visibility = View.VISIBLE
                cbSelect.visibility = View.GONE
                tvApkMeta.visibility = View.GONE

                // 安全统计文件夹内有多少项
                val count = try {
                    // listFiles yields null when the path is not a readable directory, which gives
                    // 0, and any thrown error also gives 0. The count runs on the UI thread during
                    // bind.
                    item.file.listFiles()?.size ?: 0
                } catch (e: Throwable) {
                    0
                }
                tvInfo.text = "$count 项 • ${dateFormat.format(Date(item.lastModified))}"

                // 样式恢复
                card.strokeColor = ContextCompat.getColor(context, R.color.divider)
                card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.card_background))
            } else {
                // 文件渲染
                ivArrow.visibility = View.GONE
                // The checkbox only mirrors state here; toggling happens through the card click
                // listener.
                if (isMultiSelect) {
                    cbSelect.visibility = View.VISIBLE
                    cbSelect.isChecked = item.isSelected
                    cbSelect.isEnabled = item.isSelectable
                } else {
                    cbSelect.visibility = View.GONE
                }

                // 选中高亮样式
                if (item.isSelected) {
                    // Selected files get the primary stroke and the selected background; the else
                    // branch restores both defaults for recycled holders.
                    card.strokeColor = ContextCompat.getColor(context, R.color.primary)
                    card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.card_background_selected))
                } else {
                    card.strokeColor = ContextCompat.getColor(context, R.color.divider)
                    card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.card_background))
                }

                // 设置大小和时间
                val sizeStr = formatFileSize(item.size)
                val dateStr = dateFormat.format(Date(item.lastModified))
                tvInfo.text = "$sizeStr • $dateStr"

                // 特殊分发：根据文件类型加载缩略图、APK 元数据
                when {
                    item.isApk -> {
                        ivThumbnail.visibility = View.GONE
                        ivIcon.visibility = View.VISIBLE
                        ivIcon.setImageResource(R.drawable.ic_apk_24)
                        ivIcon.setColorFilter(ContextCompat.getColor(context, R.color.primary))

                        // 安全读取解析出的 APK 元数据
                        val pkgName = item.apkPackageName
                        // The metadata row appears only when a package name is present. The label
                        // falls back to the file name, and a missing version shows as "label () •
                        // package".
                        if (!pkgName.isNullOrBlank()) {
                            tvApkMeta.visibility = View.VISIBLE
                            val label = item.apkLabel?.takeIf { it.isNotBlank() } ?: item.name
                            val version = item.apkVersionName ?: ""
                            tvApkMeta.text = "$label ($version) • ${item.apkPackageName}"
                        } else {
                            tvApkMeta.visibility = View.GONE
                        }
                    }
                    item.isImage -> {
                        ivIcon.visibility = View.GONE
                        ivThumbnail.visibility = View.VISIBLE
                        // Clears any bitmap left from a previous item before the asynchronous load
                        // finishes.
                        ivThumbnail.setImageDrawable(null)
                        tvApkMeta.visibility = View.GONE

                        // 后台加载缩小后的缩略图
                        loadImageThumbnail(item.file, ivThumbnail)
                    }
                    else -> {
                        ivThumbnail.visibility = View.GONE
                        ivIcon.visibility = View.VISIBLE
                        ivIcon.setImageResource(R.drawable.ic_file_24)
                        ivIcon.setColorFilter(ContextCompat.getColor(context, R.color.text_secondary))
                        tvApkMeta.visibility = View.GONE
                    }
                }
            }

            // 透明度应用
            val alpha = if (!item.isSelectable && !item.isDirectory) 0.45f else 1.0f
            // Unselectable files are dimmed to 0.45, while folders always stay fully opaque.
            card.alpha = alpha

            // 点击响应
            card.setOnClickListener {
                // Folders always navigate and unselectable files ignore taps. In multi-select mode
                // the toggle updates the checkbox and card in place, without notifying the
                // adapter, and then reports the recount.
                if (item.isDirectory) {
                    onItemClick(item)
                } else if (item.isSelectable) {
                    if (isMultiSelect) {
                        item.isSelected = !item.isSelected
                        cbSelect.isChecked = item.isSelected
                        // 立即动态更新反馈
                        if (item.isSelected) {
                            card.strokeColor = ContextCompat.getColor(context, R.color.primary)
                            card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.card_background_selected))
                        } else {
                            card.strokeColor = ContextCompat.getColor(context, R.color.divider)
                            card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.card_background))
                        }
                        onSelectionChanged?.invoke(getSelectedItems().size)
                    } else {
                        onItemClick(item)
                    }
                }
            }

            // 长按事件
            card.setOnLongClickListener {
                // Returns true even when no callback is set, so a long press always consumes the
                // event.
                onItemLongClick?.invoke(item)
                true
            }
        }

        private fun loadImageThumbnail(file: File, imageView: ImageView) {
            // The tag is set before the thread starts. A later bind of this holder to another
            // image overwrites it, so a late result for this path is dropped.
            imageView.tag = file.absolutePath
            val imagePath = file.absolutePath

            Thread {
                // 先只读取尺寸，再按采样率解码缩略图
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                // With inJustDecodeBounds set, this pass only fills outWidth and outHeight without
                // allocating pixels. If it fails, the sizes stay non-positive and inSampleSize
                // remains 1.
                BitmapFactory.decodeFile(imagePath, options)

                // 计算缩放比例
                var inSampleSize = 1
                // The target is 96 by 96 pixels.
                val width = 48 * 2
                val height = 48 * 2
                if (options.outHeight > height || options.outWidth > width) {
                    val halfHeight: Int = options.outHeight / 2
                    val halfWidth: Int = options.outWidth / 2
                    // The sample size doubles while both halved dimensions still reach the target.
                    // For a 1000 by 800 image, the halves are 500 and 400, and the loop steps
                    // 1→2→4→8; at 8, 500/8 = 62 is below 96, so it stops. The image then decodes
                    // at about 125 by 100.
                    while ((halfHeight / inSampleSize) >= height && (halfWidth / inSampleSize) >= width) {
                        inSampleSize *= 2
                    }
                }

                val decodeOptions = BitmapFactory.Options()
                decodeOptions.inSampleSize = inSampleSize

                var bmp: Bitmap? = null
                try {
                    // A failed decode either returns null or throws; both cases leave bmp null and
                    // lead to the placeholder.
                    bmp = BitmapFactory.decodeFile(imagePath, decodeOptions)
                } catch (e: Throwable) { }

                // Posts back to the UI thread. The tag checks discard results once the holder has
                // been rebound to a different image path.
                itemView.post {
                    if (imageView.tag == imagePath && bmp != null) {
                        // 清除之前失败占位图留下的着色
                        imageView.clearColorFilter()
                        imageView.setImageBitmap(bmp)
                    } else if (imageView.tag == imagePath) {
                        // 失败时降级
                        imageView.setImageResource(R.drawable.ic_image_24)
                        imageView.setColorFilter(ContextCompat.getColor(context, R.color.primary))
                    }
                }
            }.start()
        }

        private fun formatFileSize(size: Long): String {
            // Zero and negative sizes both print "0 B".
            if (size <= 0) return "0 B"
            val units = arrayOf("B", "KB", "MB", "GB", "TB")
            // The exponent is the base-1024 logarithm, truncated. For 1536: 1.06 truncates to 1,
            // giving "1.5 KB". For 1023 the result is 0, giving "1023.0 B".
            val exp = (Math.log10(size.toDouble()) / Math.log10(1024.0)).toInt()
            // The exponent is capped at the last unit, so sizes beyond 1024 TB still print in TB.
            val pos = exp.coerceIn(0, units.size - 1)
            return String.format(Locale.getDefault(), "%.1f %s", size / Math.pow(1024.0, pos.toDouble()), units[pos])
        }
    }
}
