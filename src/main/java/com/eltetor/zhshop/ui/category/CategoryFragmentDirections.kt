/*
 * Builds the navigation directions used from the category screen. The companion's factories return
 * NavDirections objects that pair an action id with an arguments bundle. The onboarding action is
 * handed off to the graph-wide directions.
 */
package com.eltetor.zhshop.ui.category

import android.os.Bundle
import androidx.navigation.NavDirections
import com.eltetor.zhshop.NavGraphDirections
import com.eltetor.zhshop.R

public class CategoryFragmentDirections private constructor() {
  private data class ActionCategoryFragmentToAppDetailFragment(
    public val appId: String,
  ) : NavDirections {
    public override val actionId: Int = R.id.action_categoryFragment_to_appDetailFragment

    public override val arguments: Bundle
      get() {
        val result = Bundle()
        // The Bundle is rebuilt on every read of arguments, so each caller gets its own instance.
        result.putString("appId", this.appId)
        return result
      }
  }

  public companion object {
    public fun actionCategoryFragmentToAppDetailFragment(appId: String): NavDirections =
        ActionCategoryFragmentToAppDetailFragment(appId)

    public fun actionGlobalOnboarding(): NavDirections = NavGraphDirections.actionGlobalOnboarding()
  }
}
