/*
 * Gives this screen the app-wide onboarding action by forwarding to NavGraphDirections; only the
 * companion function is callable.
 */
package com.eltetor.zhshop.ui.notification

import androidx.navigation.NavDirections
import com.eltetor.zhshop.NavGraphDirections

class NotificationListFragmentDirections private constructor() {
  companion object {
    public fun actionGlobalOnboarding(): NavDirections =
        NavGraphDirections.actionGlobalOnboarding()
  }
}
