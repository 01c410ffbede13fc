/*
 * Carries the arguments of the rejected-app detail destination and converts them to and from a
 * Bundle or a SavedStateHandle under the same six string keys. appId is required, and the other
 * five default to an empty string when their key is absent. Both readers throw
 * IllegalArgumentException when appId is missing or when any present key holds null. Since
 * toBundle and toSavedStateHandle write every key, their output reads back into an equal instance.
 */
package com.eltetor.zhshop.ui.square

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

public data class RejectedAppDetailFragmentArgs(
  public val appId: String,
  public val appName: String = "",
  public val appIconUrl: String = "",
  public val rejectReason: String = "",
  public val version: String = "",
  public val shortDesc: String = "",
) : NavArgs {
  /**
   * Writes all six keys, including empty defaults, so fromBundle never takes its default branch
   * for a bundle produced here.
   */
  public fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("appId", this.appId)
    result.putString("appName", this.appName)
    result.putString("appIconUrl", this.appIconUrl)
    result.putString("rejectReason", this.rejectReason)
    result.putString("version", this.version)
    result.putString("shortDesc", this.shortDesc)
    return result
  }

  /**
   * Mirrors toBundle; the keys must stay identical to those read in fromSavedStateHandle.
   */
  public fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result.set("appId", this.appId)
    result.set("appName", this.appName)
    result.set("appIconUrl", this.appIconUrl)
    result.set("rejectReason", this.rejectReason)
    result.set("version", this.version)
    result.set("shortDesc", this.shortDesc)
    return result
  }

  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): RejectedAppDetailFragmentArgs {
      // Sets the class loader that the bundle uses when unparcelling its values, before any key is
      // read.
      bundle.setClassLoader(RejectedAppDetailFragmentArgs::class.java.classLoader)
      // containsKey is checked before getString because getString returns null both for a missing
      // key and for a stored null. A missing appId and a stored null appId both throw, each with
      // its own message.
      val __appId : String?
      if (bundle.containsKey("appId")) {
        __appId = bundle.getString("appId")
        if (__appId == null) {
          throw IllegalArgumentException("Argument \"appId\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"appId\" is missing and does not have an android:defaultValue")
      }
      // For optional keys an absent key means an empty string, but an explicitly stored null still
      // throws rather than falling back to the default.
      val __appName : String?
      if (bundle.containsKey("appName")) {
        __appName = bundle.getString("appName")
        if (__appName == null) {
          throw IllegalArgumentException("Argument \"appName\" is marked as non-null but was passed a null value.")
        }
      } else {
        __appName = ""
      }
      val __appIconUrl : String?
      if (bundle.containsKey("appIconUrl")) {
        __appIconUrl = bundle.getString("appIconUrl")
        if (__appIconUrl == null) {
          throw IllegalArgumentException("Argument \"appIconUrl\" is marked as non-null but was passed a null value.")
        }
      } else {
        __appIconUrl = ""
      }
      val __rejectReason : String?
      if (bundle.containsKey("rejectReason")) {
        __rejectReason = bundle.getString("rejectReason")
        if (__rejectReason == null) {
          throw IllegalArgumentException("Argument \"rejectReason\" is marked as non-null but was passed a null value.")
        }
      } else {
        __rejectReason = ""
      }
      val __version : String?
      if (bundle.containsKey("version")) {
        __version = bundle.getString("version")
        if (__version == null) {
          throw IllegalArgumentException("Argument \"version\" is marked as non-null but was passed a null value.")
        }
      } else {
        __version = ""
      }
      val __shortDesc : String?
      if (bundle.containsKey("shortDesc")) {
        __shortDesc = bundle.getString("shortDesc")
        if (__shortDesc == null) {
          throw IllegalArgumentException("Argument \"shortDesc\" is marked as non-null but was passed a null value.")
        }
      } else {
        __shortDesc = ""
      }
      // Positional arguments follow the constructor order: appId, appName, appIconUrl,
      // rejectReason, version, shortDesc.
      return RejectedAppDetailFragmentArgs(__appId, __appName, __appIconUrl, __rejectReason,
          __version, __shortDesc)
    }

    @JvmStatic
    public fun fromSavedStateHandle(savedStateHandle: SavedStateHandle):
        RejectedAppDetailFragmentArgs {
      // Follows the same rules as fromBundle: contains separates an absent key from a stored null,
      // appId must be present, and each optional key defaults to an empty string only when absent.
      val __appId : String?
      if (savedStateHandle.contains("appId")) {
        __appId = savedStateHandle["appId"]
        if (__appId == null) {
          throw IllegalArgumentException("Argument \"appId\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"appId\" is missing and does not have an android:defaultValue")
      }
      val __appName : String?
      if (savedStateHandle.contains("appName")) {
        __appName = savedStateHandle["appName"]
        if (__appName == null) {
          throw IllegalArgumentException("Argument \"appName\" is marked as non-null but was passed a null value")
        }
      } else {
        __appName = ""
      }
      val __appIconUrl : String?
      if (savedStateHandle.contains("appIconUrl")) {
        __appIconUrl = savedStateHandle["appIconUrl"]
        if (__appIconUrl == null) {
          throw IllegalArgumentException("Argument \"appIconUrl\" is marked as non-null but was passed a null value")
        }
      } else {
        __appIconUrl = ""
      }
      val __rejectReason : String?
      if (savedStateHandle.contains("rejectReason")) {
        __rejectReason = savedStateHandle["rejectReason"]
        if (__rejectReason == null) {
          throw IllegalArgumentException("Argument \"rejectReason\" is marked as non-null but was passed a null value")
        }
      } else {
        __rejectReason = ""
      }
      val __version : String?
      if (savedStateHandle.contains("version")) {
        __version = savedStateHandle["version"]
        if (__version == null) {
          throw IllegalArgumentException("Argument \"version\" is marked as non-null but was passed a null value")
        }
      } else {
        __version = ""
      }
      val __shortDesc : String?
      if (savedStateHandle.contains("shortDesc")) {
        __shortDesc = savedStateHandle["shortDesc"]
        if (__shortDesc == null) {
          throw IllegalArgumentException("Argument \"shortDesc\" is marked as non-null but was passed a null value")
        }
      } else {
        __shortDesc = ""
      }
      return RejectedAppDetailFragmentArgs(__appId, __appName, __appIconUrl, __rejectReason,
          __version, __shortDesc)
    }
  }
}
