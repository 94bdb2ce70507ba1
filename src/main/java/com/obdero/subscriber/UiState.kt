/*
 * Immutable screen state whose defaults describe the signed-out screen with no message.
 */
package com.obdero.subscriber

data class UiState(
    val home: Boolean = false,
    val subscriber: Subscriber? = null,
    val busy: Boolean = false,
    val message: UiMessage? = null,
)
