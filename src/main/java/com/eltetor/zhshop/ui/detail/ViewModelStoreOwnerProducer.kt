/*
 * Forwards to the wrapped owner producer on every call, without caching the owner it returns.
 */
package com.eltetor.zhshop.ui.detail

/* by viewModels 委托所用的 ViewModelStoreOwner 提供者 */
class ViewModelStoreOwnerProducer(
    private val ownerProducer: () -> androidx.lifecycle.ViewModelStoreOwner
) : () -> androidx.lifecycle.ViewModelStoreOwner {
    override fun invoke(): androidx.lifecycle.ViewModelStoreOwner {
        return ownerProducer()
    }
}
