/*
 * Shows an in-app update prompt built from one snapshot of InAppUpdateChecker's state, or an empty
 * UpdateState if none is set. onViewCreated maps the update level to the title, the body text,
 * which buttons are visible and whether the dialog can be cancelled. The skip and later buttons
 * report the user's choice back to the checker before closing. FORCE and BLOCKED levels keep the
 * user inside the dialog.
 */
package com.eltetor.zhshop.ui.update

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment

import com.eltetor.zhshop.data.model.AppConfig
import com.eltetor.zhshop.databinding.DialogUpdateBinding
import com.eltetor.zhshop.util.update.InAppUpdateChecker

/**
 * 应用内更新弹窗。
 *
 * 1. 展示 [InAppUpdateChecker.UpdateState] 中的标题、文案、版本信息和更新日志；
 * 2. 用户点击“立即更新”后打开最新版本链接；
 * 3. 可选更新允许跳过，非强制/禁用更新允许稍后，强制/禁用更新不允许关闭。
 */
class UpdateDialogFragment : DialogFragment() {

    companion object {
        const val TAG = "UpdateDialogFragment"
    }

    private var _binding: DialogUpdateBinding? = null
    /**
     * Throws if used outside the onCreateView to onDestroyView window, because _binding is null
     * there.
     */
    private val binding get() = _binding!!
    /**
     * Read once on first access, so later changes to the checker's state do not refresh an open
     * dialog.
     */
    private val state: InAppUpdateChecker.UpdateState by lazy {
        InAppUpdateChecker.state.value
            ?: InAppUpdateChecker.UpdateState()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = DialogUpdateBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val cfg: AppConfig? = state.config
        val level = state.level

        binding.tvTitle.text = when (level) {
            InAppUpdateChecker.UpdateLevel.FORCE -> "必须更新"
            InAppUpdateChecker.UpdateLevel.BLOCKED -> "版本已禁用"
            InAppUpdateChecker.UpdateLevel.RECOMMENDED -> "推荐更新"
            else -> "发现新版本"
        }
        // Blank lines at the start are removed by trim, so an empty message starts the text at the
        // current-version line.
        binding.tvMessage.text = buildString {
            append(state.message ?: "")
            append("\n\n当前版本：v1.0.1 (16)")
            if (cfg != null) {
                // A null name shows as "v? (code)".
                append("\n最新版本：v${cfg.latestVersionName ?: "?"} (${cfg.latestVersionCode})")
                if (!cfg.latestChangelog.isNullOrBlank()) {
                    append("\n\n更新日志：\n")
                    append(cfg.latestChangelog)
                }
            }
        }.trim()

        // RECOMMENDED shows later but not skip; OPTIONAL shows both.
        binding.btnSkip.isVisible = level == InAppUpdateChecker.UpdateLevel.OPTIONAL
        binding.btnLater.isVisible = level != InAppUpdateChecker.UpdateLevel.FORCE &&
            level != InAppUpdateChecker.UpdateLevel.BLOCKED

        binding.btnUpdate.setOnClickListener {
            // A null or blank URL opens nothing, but non-forced levels still dismiss.
            cfg?.latestVersionUrl?.takeIf { !it.isNullOrBlank() }?.let(::openUrl)
            // Under FORCE or BLOCKED the dialog stays up, so it is still there when the user
            // returns from the browser.
            if (level != InAppUpdateChecker.UpdateLevel.FORCE && level != InAppUpdateChecker.UpdateLevel.BLOCKED) {
                dismiss()
            }
        }
        binding.btnSkip.setOnClickListener {
            InAppUpdateChecker.skipCurrentVersion()
            dismiss()
        }
        binding.btnLater.setOnClickListener {
            InAppUpdateChecker.dismiss()
            dismiss()
        }
        isCancelable = level != InAppUpdateChecker.UpdateLevel.FORCE &&
            level != InAppUpdateChecker.UpdateLevel.BLOCKED
    }

    private fun openUrl(url: String) {
        // Launch failures, such as no app to handle the link, are swallowed.
        runCatching {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    override fun onStart() {
        super.onStart()
        // The width is 88% of the screen, for example 1080 px becomes 950 px.
        dialog?.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.88).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
