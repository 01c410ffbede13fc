/*
 * Navigation helpers for the post list screen: one delegates to the graph-wide onboarding action,
 * the other returns the action to the detail screen.
 */
package com.eltetor.zhshop.ui.forum

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.eltetor.zhshop.NavGraphDirections
import com.eltetor.zhshop.R

class ForumPostsFragmentDirections private constructor() {
  companion object {
    fun actionGlobalOnboarding(): NavDirections = NavGraphDirections.actionGlobalOnboarding()

    /**
     * Carries no arguments, so the post id must be supplied separately.
     */
    fun actionForumPostsFragmentToForumDetailFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_forumPostsFragment_to_forumDetailFragment)
  }
}
