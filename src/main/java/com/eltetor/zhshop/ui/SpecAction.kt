/*
 * Kinds of tap action a spec row can carry; NONE means no action.
 */
package com.eltetor.zhshop.ui

enum class SpecAction {
    NONE,
    COPY,
    OPEN_URL,
    SEND_EMAIL,
    OPEN_USER
}
