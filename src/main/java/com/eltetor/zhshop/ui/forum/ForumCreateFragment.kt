/*
 * Builds a form that either starts a new forum post or replies to an existing one, depending on
 * the "mode" argument read in onViewCreated. In post mode it turns the boardIds and boardNames
 * argument lists into a row of ZHButton chips, and the chosen board is tracked in selectedBoardId.
 * In reply mode the title and board controls are hidden instead. The submit handler checks the
 * fields in order, then hands off to submitPost or submitReply. Each of those saves the nickname
 * to the "zh_forum" preferences, disables the button and calls ForumRepository in the view
 * lifecycle scope. On success it navigates up; on failure it re-enables the button.
 */
package com.eltetor.zhshop.ui.forum

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.eltetor.zhshop.data.model.ForumBoard
import com.eltetor.zhshop.data.model.ForumCreatePostRequest
import com.eltetor.zhshop.data.model.ForumCreateReplyRequest
import com.eltetor.zhshop.data.repository.ForumRepository
import com.eltetor.zhshop.databinding.FragmentForumCreateBinding
import com.eltetor.zhshop.ui.widget.ZHAnimator
import com.eltetor.zhshop.ui.widget.ZHButton
import com.eltetor.zhshop.util.DialogHelper
import com.eltetor.zhshop.util.SystemBarInsets
import kotlinx.coroutines.launch

class ForumCreateFragment : Fragment() {

    private var _binding: FragmentForumCreateBinding? = null
    /**
     * Only valid between onCreateView and onDestroyView; reading it after _binding is cleared
     * throws.
     */
    private val binding get() = _binding!!

    /**
     * Any value other than "reply", including a missing argument, is handled as post mode.
     */
    private var mode = "post"
    /**
     * The post being replied to, read once from the fragment arguments.
     */
    private var postId: String? = null
    /**
     * Defaults to the first board and is changed by chip clicks. It stays null only when no boards
     * were passed, which blocks post submission.
     */
    private var selectedBoardId: String? = null
    private var boards: List<ForumBoard> = emptyList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentForumCreateBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mode = arguments?.getString("mode") ?: "post"
        postId = arguments?.getString("postId")

        binding.btnBack.setOnClickListener { findNavController().navigateUp() }

        SystemBarInsets.applyStatusBarTopInset(binding.btnBack)

        // Pre-fill author name
        val prefs = requireContext().getSharedPreferences("zh_forum", Context.MODE_PRIVATE)
        // Restores the nickname stored by saveAuthor on an earlier submit, or an empty string if
        // none was stored.
        binding.etAuthor.setText(prefs.getString("author_name", ""))

        if (mode == "reply") {
            binding.btnSubmit.setButtonText("发布回复")
            binding.labelTitle.visibility = View.GONE
            binding.etTitle.visibility = View.GONE
            binding.labelBoard.visibility = View.GONE
            binding.hsvBoard.visibility = View.GONE
        } else {
            binding.btnSubmit.setButtonText("发布")
            val boardIds = arguments?.getStringArrayList("boardIds")
            val boardNames = arguments?.getStringArrayList("boardNames")
            // Pairs each id with the name at the same index. A missing names list gives empty
            // names, and a missing ids list gives no boards.
            boards = boardIds?.mapIndexed { i, id ->
                ForumBoard(id, boardNames?.get(i) ?: "")
            } ?: emptyList()

            val density = resources.displayMetrics.density
            // Starts the row empty before adding one chip per board.
            binding.llBoards.removeAllViews()
            boards.forEach { board ->
                val btn = ZHButton(requireContext()).apply {
                    setButtonText(board.name)
                    // Style 1 is used for unselected chips and style 0 for the selected one, the
                    // same convention updateBoardSelection applies.
                    setStyle(1)
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { marginEnd = (8 * density).toInt() }
                    setOnZHClick {
                        selectedBoardId = board.id
                        // Here this is the chip itself, so the clicked chip gets style 0 and every
                        // other chip gets style 1.
                        updateBoardSelection(this)
                    }
                }
                binding.llBoards.addView(btn)
            }
            // Preselects the first board so a post can be sent without tapping a chip, and
            // restyles that chip to match.
            if (boards.isNotEmpty()) {
                selectedBoardId = boards[0].id
                (binding.llBoards.getChildAt(0) as? ZHButton)?.setStyle(0)
            }
        }

        // Cascade animation
        ZHAnimator.cascade(binding.root, requireContext())

        // Submit
        binding.btnSubmit.setOnZHClick {
            // Author and content are required in both modes. The checks run in order, stop at the
            // first empty field and shake that field.
            val author = binding.etAuthor.text.toString().trim()
            val content = binding.etContent.text.toString().trim()

            if (author.isEmpty()) {
                ZHAnimator.shake(binding.etAuthor, requireContext())
                DialogHelper.toastError(requireContext(), "请填写昵称")
                return@setOnZHClick
            }
            if (content.isEmpty()) {
                ZHAnimator.shake(binding.etContent, requireContext())
                DialogHelper.toastError(requireContext(), "请填写内容")
                return@setOnZHClick
            }

            if (mode == "reply") {
                submitReply(author, content)
            } else {
                // Title and board are checked only in post mode, because those controls are hidden
                // for replies.
                val title = binding.etTitle.text.toString().trim()
                if (title.isEmpty()) {
                    ZHAnimator.shake(binding.etTitle, requireContext())
                    DialogHelper.toastError(requireContext(), "请填写标题")
                    return@setOnZHClick
                }
                val boardId = selectedBoardId
                if (boardId == null) {
                    DialogHelper.toastError(requireContext(), "请选择板块")
                    return@setOnZHClick
                }
                submitPost(author, title, content, boardId)
            }
        }
    }

    /**
     * Compares children by identity, so exactly one chip ends up with style 0 even when two boards
     * share a name.
     */
    private fun updateBoardSelection(activeBtn: ZHButton) {
        for (i in 0 until binding.llBoards.childCount) {
            (binding.llBoards.getChildAt(i) as? ZHButton)?.setStyle(
                if (binding.llBoards.getChildAt(i) === activeBtn) 0
                else 1
            )
        }
    }

    private fun submitPost(author: String, title: String, content: String, boardId: String) {
        // Disabling the button keeps the user from sending a duplicate post while the request is
        // in flight.
        binding.btnSubmit.isEnabled = false
        binding.btnSubmit.setButtonText("发布中…")
        // The nickname is saved before the request, so it is kept even if posting fails.
        saveAuthor(author)

        // The coroutine belongs to the view lifecycle, so it is cancelled if the view is destroyed
        // before the result arrives.
        viewLifecycleOwner.lifecycleScope.launch {
            val result = ForumRepository.createPost(
                ForumCreatePostRequest(title, content, author, boardId)
            )
            result.onSuccess {
                DialogHelper.toastSuccess(requireContext(), "发布成功！")
                findNavController().navigateUp()
            }
            // Restores the label and enabled state so the user can try again.
            result.onFailure { e ->
                binding.btnSubmit.isEnabled = true
                binding.btnSubmit.setButtonText("发布")
                DialogHelper.toastError(requireContext(), "发布失败：${e.message}")
            }
        }
    }

    private fun submitReply(author: String, content: String) {
        binding.btnSubmit.isEnabled = false
        binding.btnSubmit.setButtonText("发布中…")
        saveAuthor(author)

        viewLifecycleOwner.lifecycleScope.launch {
            val id = postId ?: return@launch
            // A reply carries only content and author; the post is identified by its id.
            val result = ForumRepository.createReply(id, ForumCreateReplyRequest(content, author))
            result.onSuccess {
                DialogHelper.toastSuccess(requireContext(), "回复成功！")
                findNavController().navigateUp()
            }
            result.onFailure { e ->
                binding.btnSubmit.isEnabled = true
                binding.btnSubmit.setButtonText("发布回复")
                DialogHelper.toastError(requireContext(), "回复失败：${e.message}")
            }
        }
    }

    /**
     * Uses the same preferences file and key that onViewCreated reads for the prefill. apply
     * writes asynchronously.
     */
    private fun saveAuthor(name: String) {
        requireContext().getSharedPreferences("zh_forum", Context.MODE_PRIVATE)
            .edit().putString("author_name", name).apply()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment does not keep the destroyed view hierarchy.
        _binding = null
    }
}
