/*
 * Carries the one required appId argument for the detail screen and moves it to and from a Bundle
 * or a SavedStateHandle under the key "appId". Each fromX factory mirrors its toX method, so a
 * value written by one can be read back by the other. Both factories throw
 * IllegalArgumentException when the key is missing or holds null.
 */
package com.eltetor.zhshop.ui.detail

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class AppDetailFragmentArgs(
  public val appId: String
) : NavArgs {
  public fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("appId", this.appId)
    return result
  }

  public fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result.set("appId", this.appId)
    return result
  }

  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): AppDetailFragmentArgs {
      // Sets the Bundle's class loader to this class's loader before any value is read from it.
      bundle.classLoader = AppDetailFragmentArgs::class.java.classLoader
      val __appId : String?
      if (bundle.containsKey("appId")) {
        __appId = bundle.getString("appId")
        // A key that is present but holds null is rejected here, apart from the missing-key case
        // below.
        if (__appId == null) {
          throw IllegalArgumentException("Argument \"appId\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"appId\" is missing and does not have an android:defaultValue")
      }
      return AppDetailFragmentArgs(__appId)
    }

    @JvmStatic
    public fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): AppDetailFragmentArgs {
      val __appId : String?
      if (savedStateHandle.contains("appId")) {
        __appId = savedStateHandle["appId"]
        if (__appId == null) {
          throw IllegalArgumentException("Argument \"appId\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"appId\" is missing and does not have an android:defaultValue")
      }
      return AppDetailFragmentArgs(__appId)
    }
  }
}
