/*
 * One label and value row, with an optional action and its data.
 */
package com.eltetor.zhshop.ui

data class SpecItem(
    val label: String,
    val value: String,
    val actionType: SpecAction = SpecAction.NONE,
    val actionData: String? = null
)
