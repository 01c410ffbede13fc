/*
 * Exposes the graph-wide onboarding action from the upload screen by delegating to
 * NavGraphDirections.
 */
package com.eltetor.zhshop.ui.upload

import androidx.navigation.NavDirections

import com.eltetor.zhshop.NavGraphDirections

class UploadAppFragmentDirections private constructor() {
  companion object {
    fun actionGlobalOnboarding(): NavDirections = NavGraphDirections.actionGlobalOnboarding()
  }
}
