/*
 * Offers the graph-wide onboarding action plus a direct action from the detail screen to the
 * create screen.
 */
package com.eltetor.zhshop.ui.forum

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.eltetor.zhshop.NavGraphDirections
import com.eltetor.zhshop.R

class ForumDetailFragmentDirections private constructor() {
  public companion object {
    public fun actionGlobalOnboarding(): NavDirections = NavGraphDirections.actionGlobalOnboarding()

    /**
     * ActionOnlyNavDirections sends only the action id, with an empty argument bundle.
     */
    public fun actionForumDetailFragmentToForumCreateFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_forumDetailFragment_to_forumCreateFragment)
  }
}
