/*
 * Wraps a lambda as a LiveData Observer. Two wrappers count as equal, and hash alike, when they
 * hold the same function, so removing an observer can match a wrapper created separately.
 */
package com.eltetor.zhshop.ui.detail

/**
 * Observer 包装器：将 lambda 函数转换为 Observer
 */
internal class ObserverAdapter<T>(
    private val function: (T) -> Unit
) : androidx.lifecycle.Observer<T>, kotlin.jvm.internal.FunctionAdapter {
    /**
     * Equality needs the other object to be both an Observer and a FunctionAdapter.
     */
    override fun equals(other: Any?): Boolean {
        return other is androidx.lifecycle.Observer<*> && 
               other is kotlin.jvm.internal.FunctionAdapter && 
               function == other.functionDelegate
    }

    override fun getFunctionDelegate(): kotlin.Function<*> = function

    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }

    override fun onChanged(t: T) {
        function(t)
    }
}
