/*
 * Provides a NavDirections factory for each navigation action leaving the menu destination. Each
 * factory wraps one action id in an ActionOnlyNavDirections, which carries no arguments. Callers
 * reach the factories through the companion object, for example
 * navigate(MenuFragmentDirections.actionMenuFragmentToAboutFragment()).
 */
package com.eltetor.zhshop.ui.menu

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.eltetor.zhshop.NavGraphDirections
import com.eltetor.zhshop.R

/**
 * The private constructor means the class is never instantiated, and everything is reached through
 * the companion.
 */
public class MenuFragmentDirections private constructor() {
  public companion object {
    /**
     * Each call builds a new directions object whose only content is the action id, with an empty
     * argument bundle.
     */
    public fun actionMenuFragmentToForumBoardsFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_menuFragment_to_forumBoardsFragment)

    public fun actionMenuFragmentToDownloadManagementFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_menuFragment_to_downloadManagementFragment)

    public fun actionMenuFragmentToProfileFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_menuFragment_to_profileFragment)

    public fun actionMenuFragmentToAppListsFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_menuFragment_to_appListsFragment)

    public fun actionMenuFragmentToRejectedAppsFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_menuFragment_to_rejectedAppsFragment)

    public fun actionMenuFragmentToNotificationListFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_menuFragment_to_notificationListFragment)

    public fun actionMenuFragmentToFriendListFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_menuFragment_to_friendListFragment)

    public fun actionMenuFragmentToCommunityFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_menuFragment_to_communityFragment)

    public fun actionMenuFragmentToUploadAppFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_menuFragment_to_uploadAppFragment)

    public fun actionMenuFragmentToSettingsFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_menuFragment_to_settingsFragment)

    public fun actionMenuFragmentToAboutFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_menuFragment_to_aboutFragment)

    /**
     * This delegates to NavGraphDirections, so a graph-level action is also reachable from the
     * menu's own directions.
     */
    public fun actionGlobalOnboarding(): NavDirections = NavGraphDirections.actionGlobalOnboarding()
  }
}
