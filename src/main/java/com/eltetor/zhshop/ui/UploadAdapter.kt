/*
 * Drives an upload form shown in a RecyclerView, where each UploadRow variant maps to its own view
 * type, layout and holder. The host sets the rows with submitRows, then patches single rows with
 * updateFileStatus, updateParseResult, updateCategory and autofillInputFields. Each patch finds
 * its row by variant and by a substring of its label or hint, swaps it into a copied list and
 * notifies only that index. Typed text lives in inputTexts keyed by adapter position, while
 * spinner and switch choices are written into the row objects, and the collect methods read both
 * back for submission.
 */
package com.eltetor.zhshop.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.eltetor.zhshop.R
import com.eltetor.zhshop.api.CardStyleManager
import com.eltetor.zhshop.model.ApkParseResult
import com.eltetor.zhshop.widget.LoadingView

/**
 * 上传页 Adapter — 包含表单输入 + APK 选择 + 解析结果 + 自动填充。
 */
class UploadAdapter(
    private val onPickApk: () -> Unit,
    private val onPickIcon: () -> Unit,
    private val onPickScreenshots: () -> Unit,
    private val onPickCategory: () -> Unit,
    private val onSubmit: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Two numbering sets share this object. TYPE_APK, TYPE_ICON and TYPE_SCREENSHOTS are the
     * public keys for updateFileStatus, while the private values are view types from
     * getItemViewType. The numbers overlap, so each set only has meaning inside the methods that
     * use it.
     */
    companion object {
        private const val TYPE_TITLE = 0
        const val TYPE_APK = 0
        const val TYPE_ICON = 1
        const val TYPE_SCREENSHOTS = 2
        private const val TYPE_FILE_PICKER = 1
        private const val TYPE_PARSE_RESULT = 2
        private const val TYPE_INPUT = 3
        private const val TYPE_SUBMIT = 4
        private const val TYPE_CATEGORY = 5
        private const val TYPE_SPINNER = 6
        private const val TYPE_SWITCH = 7
    }

    /**
     * The update methods never mutate this list in place: they build a modified copy and reassign
     * it.
     */
    private var rows: List<UploadRow> = emptyList()
    /**
     * Filled by typing, by focus changes and by autofill, and read on bind before the row's own
     * text. Entries are tied to adapter positions, not to rows, and submitRows does not clear
     * them.
     */
    private val inputTexts = mutableMapOf<Int, String>()
    /**
     * Kept so that a full rebind of the submit row shows the same state as the last payload
     * update.
     */
    private var submitLoading = false

    /**
     * Replaces every row and redraws the whole list. It leaves inputTexts as it is.
     */
    fun submitRows(newRows: List<UploadRow>) {
        rows = newRows
        notifyDataSetChanged()
    }

    /** 动态更新文件选择状态（APK/icon/screenshots） */
    fun updateFileStatus(type: Int, status: String) {
        // Finds the first FilePicker whose label contains the matching substring. For example,
        // type 1 (TYPE_ICON) needs a label containing "图标". Any other type value gives -1, and the
        // call then does nothing.
        val index = when (type) {
            TYPE_APK -> rows.indexOfFirst { it is UploadRow.FilePicker && it.label.contains("APK") }
            TYPE_ICON -> rows.indexOfFirst { it is UploadRow.FilePicker && it.label.contains("图标") }
            TYPE_SCREENSHOTS -> rows.indexOfFirst { it is UploadRow.FilePicker && it.label.contains("截图") }
            else -> -1
        }
        if (index >= 0) {
            // The cast holds because the search above matched only FilePicker rows.
            val row = rows[index] as UploadRow.FilePicker
            val newRows = rows.toMutableList()
            // copy keeps the label and button text and changes only the status.
            newRows[index] = row.copy(status = status)
            rows = newRows
            notifyItemChanged(index)
        }
    }

    /** 更新解析结果 */
    fun updateParseResult(isParsing: Boolean, result: ApkParseResult?, error: String?) {
        // Only the first ParseResult row is updated, and without one the call has no effect.
        val index = rows.indexOfFirst { it is UploadRow.ParseResult }
        if (index >= 0) {
            val newRows = rows.toMutableList()
            // The row is rebuilt from all three arguments, so passing false, null and null makes
            // the holder hide its whole content.
            newRows[index] = UploadRow.ParseResult(isParsing, result, error)
            rows = newRows
            notifyItemChanged(index)
        }
    }

    /** 自动填充输入框字段 */
    fun autofillInputFields(name: String?, version: String?, minOs: String? = null) {
        // A null or empty name leaves the field untouched, so text the user already typed
        // survives.
        val appNameIndex = rows.indexOfFirst { it is UploadRow.InputField && it.hint.contains("名称") }
        if (appNameIndex >= 0 && !name.isNullOrEmpty()) {
            // The value goes into inputTexts rather than the row, because InputViewHolder.bind
            // prefers inputTexts over row.text.
            inputTexts[appNameIndex] = name
            notifyItemChanged(appNameIndex)
        }

        val versionIndex = rows.indexOfFirst { it is UploadRow.InputField && it.hint.contains("版本") }
        if (versionIndex >= 0 && !version.isNullOrEmpty()) {
            inputTexts[versionIndex] = version
            notifyItemChanged(versionIndex)
        }

        // minOs is checked before the search, unlike the two fields above, but the effect is the
        // same: an empty value changes nothing.
        if (!minOs.isNullOrEmpty()) {
            val minVerIndex = rows.indexOfFirst { it is UploadRow.InputField && it.hint.contains("最低系统") }
            if (minVerIndex >= 0) {
                inputTexts[minVerIndex] = minOs
                notifyItemChanged(minVerIndex)
            }
        }
    }

    /** 更新分类显示 */
    fun updateCategory(categoryId: String, categoryName: String) {
        // Only the first category row is patched. The new id and name are kept in the row itself,
        // which collectCategory reads later.
        val index = rows.indexOfFirst { it is UploadRow.CategoryPicker }
        if (index >= 0) {
            val newRows = rows.toMutableList()
            val row = newRows[index] as UploadRow.CategoryPicker
            newRows[index] = row.copy(categoryId = categoryId, categoryName = categoryName)
            rows = newRows
            notifyItemChanged(index)
        }
    }

    /** 获取输入框文本 */
    fun collectInputTexts(): Map<Int, String> = inputTexts.toMap()

    /** 获取当前选择的分类 */
    fun collectCategory(): Pair<String?, String?> {
        // Returns a pair of nulls when the list has no category row.
        val row = rows.firstOrNull { it is UploadRow.CategoryPicker } as? UploadRow.CategoryPicker
        return Pair(row?.categoryId, row?.categoryName)
    }

    /** 获取所有下拉选择值 */
    fun collectSpinners(): Map<String, String> {
        // Keys are labels, and associate keeps the last entry, so two spinners with the same label
        // yield only the later one's value.
        return rows.filterIsInstance<UploadRow.SpinnerField>().associate { it.label to it.selectedValue }
    }

    /** 获取所有开关值 */
    fun collectSwitches(): Map<String, Boolean> {
        // As with spinners, switches that share a label collapse to the last one's state.
        return rows.filterIsInstance<UploadRow.SwitchField>().associate { it.label to it.checked }
    }

    /** 切换提交按钮加载状态 */
    fun setSubmitLoading(isLoading: Boolean) {
        submitLoading = isLoading
        // Only the last Submit row gets the Boolean payload, which lets the payload bind update
        // just the button instead of rebinding the holder.
        val index = rows.indexOfLast { it is UploadRow.Submit }
        if (index >= 0) notifyItemChanged(index, isLoading)
    }

    /**
     * The when has no else branch, so every UploadRow variant needs a case here and in both
     * onBindViewHolder and onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int = when (rows[position]) {
        is UploadRow.Title -> TYPE_TITLE
        is UploadRow.FilePicker -> TYPE_FILE_PICKER
        is UploadRow.ParseResult -> TYPE_PARSE_RESULT
        is UploadRow.InputField -> TYPE_INPUT
        is UploadRow.Submit -> TYPE_SUBMIT
        is UploadRow.CategoryPicker -> TYPE_CATEGORY
        is UploadRow.SpinnerField -> TYPE_SPINNER
        is UploadRow.SwitchField -> TYPE_SWITCH
    }

    /**
     * Each view type inflates its own layout without attaching it, since RecyclerView attaches the
     * view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_TITLE -> TitleViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_upload_title, parent, false))
            TYPE_FILE_PICKER -> FilePickerViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_upload_file_picker, parent, false))
            TYPE_PARSE_RESULT -> ParseResultViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_upload_parse, parent, false))
            TYPE_INPUT -> InputViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_upload_input, parent, false))
            TYPE_SUBMIT -> SubmitViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_upload_submit, parent, false))
            TYPE_CATEGORY -> CategoryViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_upload_category, parent, false))
            TYPE_SPINNER -> SpinnerViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_upload_spinner, parent, false))
            TYPE_SWITCH -> SwitchViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_upload_switch, parent, false))
            else -> throw IllegalStateException("Unknown viewType $viewType")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Card styling is applied on every full bind, before the row content is set.
        CardStyleManager.apply(holder.itemView)

        // Each cast relies on getItemViewType having chosen the matching holder for this position.
        when (val row = rows[position]) {
            is UploadRow.Title -> (holder as TitleViewHolder).bind()
            is UploadRow.FilePicker -> (holder as FilePickerViewHolder).bind(row, position)
            is UploadRow.ParseResult -> (holder as ParseResultViewHolder).bind(row)
            is UploadRow.InputField -> (holder as InputViewHolder).bind(row, position)
            is UploadRow.Submit -> (holder as SubmitViewHolder).bind()
            is UploadRow.CategoryPicker -> (holder as CategoryViewHolder).bind(row)
            is UploadRow.SpinnerField -> (holder as SpinnerViewHolder).bind(row)
            is UploadRow.SwitchField -> (holder as SwitchViewHolder).bind(row)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // Only the submit holder handles payloads. If several setSubmitLoading calls merge before
        // layout, for example true then false, the last one wins and the button ends up idle.
        // Empty payloads and all other holders fall back to a full bind through super.
        if (payloads.isNotEmpty() && holder is SubmitViewHolder) {
            // The only payload this adapter sends is the Boolean from setSubmitLoading, so this
            // cast matches it.
            val loading = payloads.last() as Boolean
            holder.setLoading(loading)
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun getItemCount(): Int = rows.size

    // ── ViewHolders ────────────────────────────────────────

    inner class TitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The title layout is static, so there is nothing to bind.
         */
        fun bind() {}
    }

    inner class FilePickerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val labelView: TextView = itemView.findViewById(R.id.pickerLabel)
        private val statusView: TextView = itemView.findViewById(R.id.pickerStatus)
        private val button: Button = itemView.findViewById(R.id.pickerButton)

        fun bind(row: UploadRow.FilePicker, position: Int) {
            labelView.text = row.label
            statusView.text = row.status
            button.text = row.buttonText
            // The listener captures this row, and its label picks the callback. The checks run in
            // order, so a label containing both "APK" and "图标" calls onPickApk, and a label
            // matching none of the three makes the button do nothing.
            button.setOnClickListener {
                when {
                    row.label.contains("APK") -> onPickApk()
                    row.label.contains("图标") -> onPickIcon()
                    row.label.contains("截图") -> onPickScreenshots()
                }
            }
        }
    }

    inner class ParseResultViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val contentView: TextView = itemView.findViewById(R.id.parseContent)
        private val iconView: ImageView = itemView.findViewById(R.id.parseIcon)
        private val progressBar: LoadingView = itemView.findViewById(R.id.parseProgress)

        fun bind(row: UploadRow.ParseResult) {
            // Four states in priority order: parsing beats a result, a result beats an error, and
            // with none of them the row's content is hidden. For example, isParsing true with a
            // non-null result still shows the parsing text.
            if (row.isParsing) {
                progressBar.visibility = View.VISIBLE
                iconView.visibility = View.GONE
                contentView.text = "正在解析 APK…"
                contentView.visibility = View.VISIBLE
            } else if (row.result != null) {
                progressBar.visibility = View.GONE
                contentView.visibility = View.VISIBLE
                contentView.text = formatParseResult(row.result)

                // 加载图标
                if (!row.result.iconUrl.isNullOrEmpty()) {
                    iconView.visibility = View.VISIBLE
                    // The same drawable serves as placeholder while loading and as the image when
                    // the load fails.
                    Glide.with(itemView.context)
                        .load(row.result.iconUrl)
                        .placeholder(R.drawable.ic_apps_24)
                        .error(R.drawable.ic_apps_24)
                        .into(iconView)
                } else {
                    iconView.visibility = View.GONE
                }
            } else if (row.error != null) {
                progressBar.visibility = View.GONE
                iconView.visibility = View.GONE
                contentView.text = "解析失败：${row.error}"
                contentView.visibility = View.VISIBLE
            } else {
                progressBar.visibility = View.GONE
                iconView.visibility = View.GONE
                contentView.visibility = View.GONE
            }
        }

        /**
         * Null optional fields are skipped, the version falls back to "未知" and the permission
         * count to 0. With 8 permissions, the first 5 are joined with "、" and followed by " 等 8
         * 项". trimEnd then removes any trailing whitespace.
         */
        private fun formatParseResult(r: ApkParseResult): String = buildString {
            append("APK 解析结果\n")
            if (r.appLabel != null) append("应用名：${r.appLabel}\n")
            if (r.packageName != null) append("包名：${r.packageName}\n")
            append("版本：${r.versionName ?: "未知"}")
            if (r.versionCode != null) append(" (${r.versionCode})")
            append("\n")
            if (r.fileSizeReadable != null) append("大小：${r.fileSizeReadable}\n")
            if (r.minAndroidVersion != null) append("最低系统：Android ${r.minAndroidVersion}\n")
            if (r.targetAndroidVersion != null) append("目标系统：Android ${r.targetAndroidVersion}\n")
            append("权限数：${r.permissionsCount ?: 0}")
            if (r.activitiesCount != null) append("  ·  Activity：${r.activitiesCount}")
            if (r.servicesCount != null) append("  ·  Service：${r.servicesCount}")
            append("\n")
            // A null debuggable counts as a release build: only true shows the debug warning.
            append(if (r.debuggable == true) "⚠ Debug 版本" else "正式版本")
            if (r.allowsBackup != null) append("  ·  允许备份：${if (r.allowsBackup) "是" else "否"}")
            if (!r.permissions.isNullOrEmpty()) {
                append("\n权限：")
                append(r.permissions.take(5).joinToString("、"))
                if (r.permissions.size > 5) append(" 等 ${r.permissions.size} 项")
            }
        }.trimEnd()
    }

    inner class InputViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val editText: EditText = itemView.findViewById(R.id.inputField)
        /**
         * A value of -1 means the holder is not bound, and the watcher ignores edits while it
         * holds that value.
         */
        private var boundPosition = -1

        /**
         * One watcher is added per holder in init, so rebinding never stacks watchers; it always
         * writes to the current boundPosition.
         */
        init {
            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    if (boundPosition >= 0) inputTexts[boundPosition] = s.toString()
                }
            })
        }

        fun bind(row: UploadRow.InputField, position: Int) {
            // Reset before setText because setText fires afterTextChanged, which would otherwise
            // store the new text under the previously bound position.
            boundPosition = -1
            editText.hint = row.hint
            editText.minLines = row.minLines
            // Stored text wins over the row default. If autofill put a name under position 3,
            // binding position 3 shows that name and not row.text.
            editText.setText(inputTexts[position] ?: row.text)
            boundPosition = position
            // Text is stored on every edit and again when focus changes.
            editText.onFocusChangeListener = View.OnFocusChangeListener { _, _ ->
                inputTexts[position] = editText.text.toString()
            }
        }
    }

    inner class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val labelView: TextView = itemView.findViewById(R.id.categoryLabel)
        private val statusView: TextView = itemView.findViewById(R.id.categoryStatus)
        private val button: Button = itemView.findViewById(R.id.categoryButton)

        fun bind(row: UploadRow.CategoryPicker) {
            labelView.text = row.label
            // Shows "未选择" until a category name has been set through updateCategory.
            statusView.text = row.categoryName ?: "未选择"
            button.text = "选择分类"
            // The button text is fixed and does not depend on the row.
            button.setOnClickListener { onPickCategory() }
        }
    }

    inner class SubmitViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val button: Button = itemView.findViewById(R.id.btnSubmitUpload)
        private val progressBar: LoadingView = itemView.findViewById(R.id.uploadProgress)

        fun bind() {
            // A full bind restores the last loading state set through setSubmitLoading.
            setLoading(submitLoading)
            button.setOnClickListener { onSubmit() }
        }

        fun setLoading(isLoading: Boolean) {
            // The button is disabled while loading, so onSubmit cannot fire a second time.
            button.isEnabled = !isLoading
            button.text = if (isLoading) "上传中…" else "提交上传"
            progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        }
    }

    inner class SpinnerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val labelView: TextView = itemView.findViewById(R.id.spinnerLabel)
        private val spinner: Spinner = itemView.findViewById(R.id.spinnerField)

        fun bind(row: UploadRow.SpinnerField) {
            labelView.text = row.label
            // A new ArrayAdapter is built on each bind. The spinner shows row.options but stores
            // values from row.values at the same index, so the two lists must line up by position.
            val adapter = ArrayAdapter(itemView.context, android.R.layout.simple_spinner_item, row.options)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner.adapter = adapter

            val idx = row.values.indexOf(row.selectedValue)
            // If selectedValue is not found in values, the spinner keeps whatever selection it
            // already had.
            if (idx >= 0) spinner.setSelection(idx)

            // The listener is replaced on every bind, so a recycled holder writes only into the
            // row it is currently showing.
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The choice is written into the row object, not the rows list, and
                    // collectSpinners reads it from there.
                    row.selectedValue = row.values[position]
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
    }

    inner class SwitchViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val labelView: TextView = itemView.findViewById(R.id.switchLabel)
        private val switchView: SwitchCompat = itemView.findViewById(R.id.switchField)

        fun bind(row: UploadRow.SwitchField) {
            labelView.text = row.label
            // The old listener is cleared before the checked state is set. Otherwise the old listener
            // from a recycled holder would write this value into the previous row.
            switchView.setOnCheckedChangeListener(null)
            switchView.isChecked = row.checked
            // Writes into the row object, and collectSwitches reads the flag from there.
            switchView.setOnCheckedChangeListener { _, isChecked ->
                row.checked = isChecked
            }
        }
    }
}
