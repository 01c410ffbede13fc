/*
 * Lets this screen reach the graph-wide onboarding action by delegating to NavGraphDirections.
 */
package com.eltetor.zhshop.ui.profile

import androidx.navigation.NavDirections
import com.eltetor.zhshop.NavGraphDirections

class ProfileFragmentDirections private constructor() {
  companion object {
    public fun actionGlobalOnboarding(): NavDirections =
        NavGraphDirections.actionGlobalOnboarding()
  }
}
