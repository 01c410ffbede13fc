/*
 * Carries the single required "activityId" string for the detail screen and converts it to and
 * from a Bundle or a SavedStateHandle under that same key. Both readers in the companion reject a
 * missing key and a present-but-null value with IllegalArgumentException. As a result, any
 * instance they return holds a non-null ID, though that ID may still be empty.
 */
package com.eltetor.zhshop.ui.community

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class FeedDetailFragmentArgs(
  public val activityId: String,
) : NavArgs {
  public fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("activityId", this.activityId)
    return result
  }

  public fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result["activityId"] = this.activityId
    return result
  }

  public companion object {
    @JvmStatic
    @JvmName("fromBundle")
    public fun fromBundle(bundle: Bundle): FeedDetailFragmentArgs {
      // Sets the class loader before any read, so parcelled values in the bundle resolve against
      // this app's classes.
      bundle.setClassLoader(FeedDetailFragmentArgs::class.java.classLoader)
      val __activityId : String?
      if (bundle.containsKey("activityId")) {
        __activityId = bundle.getString("activityId")
        if (__activityId == null) {
          throw IllegalArgumentException("Argument \"activityId\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"activityId\" is missing and does not have an android:defaultValue")
      }
      return FeedDetailFragmentArgs(__activityId)
    }

    @JvmStatic
    @JvmName("fromSavedStateHandle")
    public fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): FeedDetailFragmentArgs {
      val __activityId : String?
      if (savedStateHandle.contains("activityId")) {
        __activityId = savedStateHandle["activityId"]
        if (__activityId == null) {
          throw IllegalArgumentException("Argument \"activityId\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"activityId\" is missing and does not have an android:defaultValue")
      }
      return FeedDetailFragmentArgs(__activityId)
    }
  }
}
