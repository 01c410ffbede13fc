/*
 * Builds the navigation actions available from the search screen, each as a NavDirections that
 * carries an action id and an argument Bundle.
 */
package com.eltetor.zhshop.ui.search

import android.os.Bundle
import androidx.navigation.NavDirections
import com.eltetor.zhshop.NavGraphDirections
import com.eltetor.zhshop.R

/**
 * The constructor is private, so actions come only from the companion factories.
 */
class SearchFragmentDirections private constructor() {
  private data class ActionSearchFragmentToAppDetailFragment(
    val appId: String,
  ) : NavDirections {
    override val actionId: Int = R.id.action_searchFragment_to_appDetailFragment

    /**
     * A new Bundle is built on each read, storing appId under the key "appId".
     */
    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("appId", this.appId)
        return result
      }
  }

  companion object {
    fun actionSearchFragmentToAppDetailFragment(appId: String): NavDirections =
        ActionSearchFragmentToAppDetailFragment(appId)

    fun actionGlobalOnboarding(): NavDirections = NavGraphDirections.actionGlobalOnboarding()
  }
}
