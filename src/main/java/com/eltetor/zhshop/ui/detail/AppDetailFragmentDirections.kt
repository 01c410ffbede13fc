/*
 * Builds the navigation actions the app detail screen can take: a login action with no arguments,
 * a screenshot-viewer action with arguments, and the global onboarding action taken from the
 * shared graph. Callers pass the returned NavDirections to a navigation controller, which reads
 * actionId and arguments.
 */
package com.eltetor.zhshop.ui.detail

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.eltetor.zhshop.NavGraphDirections
import com.eltetor.zhshop.R

public class AppDetailFragmentDirections private constructor() {
  /**
   * Private, so callers can only get one through the companion factory; startIndex defaults to 0
   * and title to an empty string.
   */
  private data class ActionAppDetailFragmentToScreenshotViewerFragment(
    public val screenshots: Array<String>,
    public val startIndex: Int = 0,
    public val title: String = ""
  ) : NavDirections {
    override val actionId: Int = R.id.action_appDetailFragment_to_screenshotViewerFragment

    @Suppress("DEPRECATION", "REDUNDANT_CAST")
    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putStringArray("screenshots", this.screenshots)
        result.putInt("startIndex", this.startIndex)
        result.putString("title", this.title)
        return result
      }

    /**
     * A data class compares array properties by reference, so equals is overridden to compare the
     * screenshots' contents; two instances built from separate arrays that both hold ["a","b"] are
     * equal.
     */
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other == null || this::class != other::class) return false

      other as ActionAppDetailFragmentToScreenshotViewerFragment

      if (!screenshots.contentEquals(other.screenshots)) return false
      if (startIndex != other.startIndex) return false
      if (title != other.title) return false

      return true
    }

    override fun hashCode(): Int {
      var result = screenshots.contentHashCode()
      // Combines fields with the 31 multiplier over the same three values equals checks, so equal
      // instances hash alike.
      result = 31 * result + startIndex
      result = 31 * result + title.hashCode()
      return result
    }
  }

  public companion object {
    public fun actionAppDetailFragmentToLoginFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_appDetailFragment_to_loginFragment)

    public fun actionAppDetailFragmentToScreenshotViewerFragment(
      screenshots: Array<String>,
      startIndex: Int = 0,
      title: String = ""
    ): NavDirections = ActionAppDetailFragmentToScreenshotViewerFragment(screenshots, startIndex,
        title)

    public fun actionGlobalOnboarding(): NavDirections = NavGraphDirections.actionGlobalOnboarding()
  }
}
