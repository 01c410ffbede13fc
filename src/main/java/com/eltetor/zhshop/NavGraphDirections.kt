/*
 * Builds a navigation action with no arguments that leads from anywhere in the graph to
 * onboarding.
 */
package com.eltetor.zhshop

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

class NavGraphDirections private constructor() {
    companion object {
        fun actionGlobalOnboarding(): NavDirections =
            ActionOnlyNavDirections(R.id.action_global_onboarding)
    }
}
