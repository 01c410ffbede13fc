/*
 * Exposes the graph-wide onboarding navigation action through a companion object whose class
 * cannot be instantiated.
 */
package com.eltetor.zhshop.ui.friend

import androidx.navigation.NavDirections
import com.eltetor.zhshop.NavGraphDirections

class FriendListFragmentDirections private constructor() {
  companion object {
    public fun actionGlobalOnboarding(): NavDirections = NavGraphDirections.actionGlobalOnboarding()
  }
}
