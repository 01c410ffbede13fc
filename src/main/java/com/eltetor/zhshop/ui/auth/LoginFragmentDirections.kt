/*
 * Gives the login screen its only navigation action, forwarding to the graph-wide onboarding
 * action.
 */
package com.eltetor.zhshop.ui.auth

import androidx.navigation.NavDirections
import com.eltetor.zhshop.NavGraphDirections

class LoginFragmentDirections private constructor() {
  public companion object {
    public fun actionGlobalOnboarding(): NavDirections =
        NavGraphDirections.actionGlobalOnboarding()
  }
}
