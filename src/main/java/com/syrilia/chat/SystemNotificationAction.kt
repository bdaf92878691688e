/*
 * Forwards the call to the onOpenSystemNotification callback with no extra logic.
 */
package com.syrilia.chat

internal class SystemNotificationAction(
    private val onOpenSystemNotification: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onOpenSystemNotification.invoke()
    }
}
