/*
 * Returns the fragment's arguments as the nav-args Bundle, and throws IllegalStateException when
 * there are none.
 */
package com.eltetor.zhshop.ui.detail

import android.os.Bundle
import androidx.fragment.app.Fragment

class NavArgsBundleProvider(private val fragment: Fragment) : () -> Bundle {
    override fun invoke(): Bundle {
        return fragment.arguments
            ?: throw IllegalStateException("Fragment $fragment has null arguments")
    }
}
