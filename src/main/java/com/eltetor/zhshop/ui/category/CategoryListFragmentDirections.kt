/*
 * Builds navigation directions out of the category list: the companion's factories return
 * NavDirections, either a private data class that carries a category id and optional name, or the
 * graph-wide onboarding action taken from NavGraphDirections.
 */
package com.eltetor.zhshop.ui.category

import android.os.Bundle
import androidx.navigation.NavDirections
import com.eltetor.zhshop.NavGraphDirections
import com.eltetor.zhshop.R

class CategoryListFragmentDirections private constructor() {
  private data class ActionCategoryListFragmentToCategoryFragment(
    public val categoryId: String,
    public val categoryName: String = "",
  ) : NavDirections {
    public override val actionId: Int = R.id.action_categoryListFragment_to_categoryFragment

    /**
     * A fresh Bundle is built on each read, and an omitted name is stored as an empty string
     * rather than left out.
     */
    public override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("categoryId", this.categoryId)
        result.putString("categoryName", this.categoryName)
        return result
      }
  }

  public companion object {
    public fun actionCategoryListFragmentToCategoryFragment(categoryId: String,
        categoryName: String = ""): NavDirections =
        ActionCategoryListFragmentToCategoryFragment(categoryId, categoryName)

    public fun actionGlobalOnboarding(): NavDirections = NavGraphDirections.actionGlobalOnboarding()
  }
}
