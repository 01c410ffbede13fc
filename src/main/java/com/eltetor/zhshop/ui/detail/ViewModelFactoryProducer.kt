/*
 * Picks the ViewModel factory for a delegate.
 */
package com.eltetor.zhshop.ui.detail

import androidx.fragment.app.Fragment

class ViewModelFactoryProducer(private val fragment: Fragment, private val ownerDelegate: Lazy<androidx.lifecycle.ViewModelStoreOwner>) : () -> androidx.lifecycle.ViewModelProvider.Factory {
    override fun invoke(): androidx.lifecycle.ViewModelProvider.Factory {
        // The owner's default factory is used if it has one, and otherwise the fragment's default
        // factory is used.
        return (ownerDelegate.value as? androidx.lifecycle.HasDefaultViewModelProviderFactory)
            ?.defaultViewModelProviderFactory
            ?: fragment.defaultViewModelProviderFactory
    }
}
