/*
 * Gives this screen the graph-wide onboarding action by delegating to NavGraphDirections.
 */
package com.eltetor.zhshop.ui.square

import androidx.navigation.NavDirections
import com.eltetor.zhshop.NavGraphDirections

class AppListDetailFragmentDirections private constructor() {
    companion object {
        fun actionGlobalOnboarding(): NavDirections =
            NavGraphDirections.actionGlobalOnboarding()
    }
}
