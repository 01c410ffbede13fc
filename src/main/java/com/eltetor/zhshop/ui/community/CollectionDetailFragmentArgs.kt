/*
 * Moves the single required collectionId argument between a Bundle or SavedStateHandle and a typed
 * object. toBundle and toSavedStateHandle write it under the key "collectionId". The two companion
 * factories read it back, and the Bundle path sets the bundle's class loader first. Both throw
 * IllegalArgumentException when the key is absent or holds null, so a built instance always has a
 * non-null id.
 */
package com.eltetor.zhshop.ui.community

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class CollectionDetailFragmentArgs(
  public val collectionId: String,
) : NavArgs {
  public fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("collectionId", this.collectionId)
    return result
  }

  public fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result.set("collectionId", this.collectionId)
    return result
  }

  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): CollectionDetailFragmentArgs {
      bundle.classLoader = CollectionDetailFragmentArgs::class.java.classLoader
      val __collectionId : String?
      if (bundle.containsKey("collectionId")) {
        __collectionId = bundle.getString("collectionId")
        // A key that is present but holds null is rejected separately from a missing key, with its
        // own message.
        if (__collectionId == null) {
          throw IllegalArgumentException("Argument \"collectionId\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"collectionId\" is missing and does not have an android:defaultValue")
      }
      return CollectionDetailFragmentArgs(__collectionId)
    }

    @JvmStatic
    public fun fromSavedStateHandle(savedStateHandle: SavedStateHandle):
        CollectionDetailFragmentArgs {
      val __collectionId : String?
      if (savedStateHandle.contains("collectionId")) {
        // The SavedStateHandle path applies the same two checks as fromBundle but does not touch
        // any class loader.
        __collectionId = savedStateHandle["collectionId"]
        if (__collectionId == null) {
          throw IllegalArgumentException("Argument \"collectionId\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"collectionId\" is missing and does not have an android:defaultValue")
      }
      return CollectionDetailFragmentArgs(__collectionId)
    }
  }
}
