/*
 * Lists navigation actions from the rejected-app detail screen; its one action forwards to the
 * graph-wide onboarding direction.
 */
package com.eltetor.zhshop.ui.square

import androidx.navigation.NavDirections
import com.eltetor.zhshop.NavGraphDirections

public class RejectedAppDetailFragmentDirections private constructor() {
  public companion object {
    public fun actionGlobalOnboarding(): NavDirections =
        NavGraphDirections.actionGlobalOnboarding()
  }
}
