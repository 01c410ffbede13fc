package com.eltetor.zhshop.ui

import com.eltetor.zhshop.model.ApkParseResult

/**
 * 上传页（UploadAdapter）的一行：标题、文件选择、解析结果、输入框、分类、下拉、开关和提交按钮。
 * 下拉与开关的选择直接写回行对象，提交时由 UploadAdapter.collectSpinners/collectSwitches 读取。
 */
sealed class UploadRow {
    object Title : UploadRow()

    /** label 含「APK」「图标」「截图」之一，决定按钮打开哪种选择 */
    data class FilePicker(val label: String, val status: String, val buttonText: String) : UploadRow()

    data class ParseResult(val isParsing: Boolean, val result: ApkParseResult?, val error: String?) : UploadRow()

    data class InputField(val hint: String, val minLines: Int = 1, val text: String? = null) : UploadRow()

    data class CategoryPicker(val label: String, val categoryId: String? = null, val categoryName: String? = null) : UploadRow()

    /** options 为显示文字，values 为对应提交值（下标一一对应） */
    class SpinnerField(val label: String, val options: List<String>, val values: List<String>, var selectedValue: String) : UploadRow()

    /**
     * Like SpinnerField, this is a plain class with a var. The toggle writes into this instance,
     * and equality is by identity, not by value.
     */
    class SwitchField(val label: String, var checked: Boolean) : UploadRow()

    object Submit : UploadRow()
}
