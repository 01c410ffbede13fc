/*
 * Exposes, from the detail screen, only the app-wide action to onboarding, delegating to
 * NavGraphDirections.
 */
package com.eltetor.zhshop.ui.community

import androidx.navigation.NavDirections
import com.eltetor.zhshop.NavGraphDirections

public class FeedDetailFragmentDirections private constructor() {
  public companion object {
    public fun actionGlobalOnboarding(): NavDirections =
        NavGraphDirections.actionGlobalOnboarding()
  }
}
