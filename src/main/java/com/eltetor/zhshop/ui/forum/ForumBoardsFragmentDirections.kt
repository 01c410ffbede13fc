package com.eltetor.zhshop.ui.forum

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.eltetor.zhshop.NavGraphDirections
import com.eltetor.zhshop.R

/**
 * Supplies NavDirections for the two actions leaving the boards screen and for the global
 * onboarding action. None of these carries arguments, so ForumBoardsFragment navigates by action
 * id with its own Bundle instead. The constructor is private, so only the companion functions are
 * used.
 */
class ForumBoardsFragmentDirections private constructor() {
  companion object {
    fun actionForumBoardsFragmentToForumPostsFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_forumBoardsFragment_to_forumPostsFragment)

    fun actionForumBoardsFragmentToForumCreateFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_forumBoardsFragment_to_forumCreateFragment)

    fun actionGlobalOnboarding(): NavDirections = NavGraphDirections.actionGlobalOnboarding()
  }
}
