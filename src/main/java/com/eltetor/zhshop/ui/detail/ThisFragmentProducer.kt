/*
 * A producer that always returns the fragment it was built with.
 */
package com.eltetor.zhshop.ui.detail

import androidx.fragment.app.Fragment

class ThisFragmentProducer(private val fragment: Fragment) : () -> Fragment {
    override fun invoke() = fragment
}
