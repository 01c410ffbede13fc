/*
 * Resolves the lazy owner when first invoked, then returns that owner's viewModelStore.
 */
package com.eltetor.zhshop.ui.detail

class ViewModelStoreProducer(private val ownerDelegate: Lazy<androidx.lifecycle.ViewModelStoreOwner>) : () -> androidx.lifecycle.ViewModelStore {
    override fun invoke(): androidx.lifecycle.ViewModelStore = ownerDelegate.value.viewModelStore
}
