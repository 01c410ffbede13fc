/*
 * Exposes the adb screen's single navigation action, which forwards to the graph-wide onboarding
 * action.
 */
package com.eltetor.zhshop.ui.adb

import androidx.navigation.NavDirections
import com.eltetor.zhshop.NavGraphDirections

class AdbFragmentDirections private constructor() {
  public companion object {
    public fun actionGlobalOnboarding(): NavDirections =
        NavGraphDirections.actionGlobalOnboarding()
  }
}
