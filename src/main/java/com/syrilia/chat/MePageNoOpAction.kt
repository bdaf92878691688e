/*
 * Provides one shared empty action object for handlers that must do nothing.
 */
package com.syrilia.chat

    /**
     * Zero-argument action; invoke has no effect, usable as () -> Unit.
     */
    object MePageNoOpAction : () -> Unit {
        override fun invoke() {
        }

    }
