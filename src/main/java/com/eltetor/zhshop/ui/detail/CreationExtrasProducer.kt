/*
 * Supplies CreationExtras for a viewModels-style delegate. It takes the explicit producer's result
 * first, then the owner's default extras if the owner has defaults, and otherwise the empty
 * extras.
 */
package com.eltetor.zhshop.ui.detail

/* by viewModels 委托所用的 CreationExtras 提供者 */
class CreationExtrasProducer(
    private val extrasProducer: (() -> androidx.lifecycle.viewmodel.CreationExtras?)?,
    private val ownerDelegate: Lazy<androidx.lifecycle.ViewModelStoreOwner>
) : () -> androidx.lifecycle.viewmodel.CreationExtras {
    override fun invoke(): androidx.lifecycle.viewmodel.CreationExtras {
        return extrasProducer?.invoke()
            ?: (ownerDelegate.value as? androidx.lifecycle.HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras
            ?: androidx.lifecycle.viewmodel.CreationExtras.Empty
    }
}
