/*
 * Builds the navigation directions for each route that leaves the home screen, pairing an action
 * id with an argument Bundle. Routes that carry arguments are private data classes, and each one
 * builds a fresh Bundle every time arguments is read. Routes without arguments use
 * ActionOnlyNavDirections, and onboarding goes to the graph-wide action. The private constructor
 * means callers reach these only through the companion's factories.
 */
package com.eltetor.zhshop.ui.home

import android.os.Bundle

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.eltetor.zhshop.NavGraphDirections
import com.eltetor.zhshop.R

class HomeFragmentDirections private constructor() {
  private data class ActionHomeFragmentToAppDetailFragment(
    val appId: String
  ) : NavDirections {
    public override val actionId: Int = R.id.action_homeFragment_to_appDetailFragment

    public override val arguments: Bundle
      get() {
        val result = Bundle()
        // The receiving destination reads the id under this key, so the string has to stay in step
        // with it.
        result.putString("appId", this.appId)
        return result
      }
  }

  private data class ActionHomeFragmentToCategoryFragment(
    val categoryId: String,
    val categoryName: String = ""
  ) : NavDirections {
    public override val actionId: Int = R.id.action_homeFragment_to_categoryFragment

    public override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("categoryId", this.categoryId)
        // Both keys are always written, even when the name was never given.
        result.putString("categoryName", this.categoryName)
        return result
      }
  }

  public companion object {
    public fun actionHomeFragmentToAppDetailFragment(appId: String): NavDirections =
        ActionHomeFragmentToAppDetailFragment(appId)

    public fun actionHomeFragmentToSearchFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_homeFragment_to_searchFragment)

    /**
     * Callers that only know the id can leave out the name, and the Bundle then carries an empty
     * string.
     */
    public fun actionHomeFragmentToCategoryFragment(categoryId: String, categoryName: String = ""):
        NavDirections = ActionHomeFragmentToCategoryFragment(categoryId, categoryName)

    public fun actionHomeFragmentToUploadAppFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_homeFragment_to_uploadAppFragment)

    public fun actionHomeFragmentToMenuFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_homeFragment_to_menuFragment)

    public fun actionHomeFragmentToLoginFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_homeFragment_to_loginFragment)

    /**
     * This delegates to the graph-level action, so home code can reach onboarding through the same
     * object as its own routes.
     */
    public fun actionGlobalOnboarding(): NavDirections = NavGraphDirections.actionGlobalOnboarding()
  }
}
