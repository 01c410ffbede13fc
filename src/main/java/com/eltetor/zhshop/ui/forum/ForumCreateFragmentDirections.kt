/*
 * Exposes the graph-wide onboarding action for this screen by delegating to NavGraphDirections.
 */
package com.eltetor.zhshop.ui.forum

import androidx.navigation.NavDirections
import com.eltetor.zhshop.NavGraphDirections

class ForumCreateFragmentDirections private constructor() {
  public companion object {
    public fun actionGlobalOnboarding(): NavDirections = NavGraphDirections.actionGlobalOnboarding()
  }
}
