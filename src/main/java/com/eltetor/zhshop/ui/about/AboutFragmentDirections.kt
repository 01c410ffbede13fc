/*
 * Gives the about screen its two navigation targets: the app-wide onboarding route and a plain
 * action to the circle showcase screen.
 */
package com.eltetor.zhshop.ui.about

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.eltetor.zhshop.NavGraphDirections
import com.eltetor.zhshop.R

class AboutFragmentDirections private constructor() {
  public companion object {
    public fun actionGlobalOnboarding(): NavDirections =
        NavGraphDirections.actionGlobalOnboarding()

    /**
     * Carries no arguments, only the action id.
     */
    public fun actionAboutFragmentToCircleShowcaseFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_aboutFragment_to_circleShowcaseFragment)
  }
}
