/*
 * Builds navigation directions for the settings screen. Two functions return action-only
 * directions to the about and adb destinations, and a third forwards to the onboarding action
 * shared by the whole graph. The private constructor leaves only the companion functions usable.
 */
package com.eltetor.zhshop.ui.settings

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.eltetor.zhshop.NavGraphDirections
import com.eltetor.zhshop.R

public class SettingsFragmentDirections private constructor() {
  public companion object {
    public fun actionSettingsFragmentToAboutFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settingsFragment_to_aboutFragment)

    public fun actionSettingsFragmentToAdbFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settingsFragment_to_adbFragment)

    public fun actionGlobalOnboarding(): NavDirections =
        NavGraphDirections.actionGlobalOnboarding()
  }
}
