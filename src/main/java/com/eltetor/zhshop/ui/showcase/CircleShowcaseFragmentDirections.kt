/*
 * Forwards the graph-wide onboarding action; the private constructor leaves only companion access.
 */
package com.eltetor.zhshop.ui.showcase

import androidx.navigation.NavDirections
import com.eltetor.zhshop.NavGraphDirections

public class CircleShowcaseFragmentDirections private constructor() {
  public companion object {
    public fun actionGlobalOnboarding(): NavDirections =
        NavGraphDirections.actionGlobalOnboarding()
  }
}
