/*
 * Supplies one shared empty click handler; being an object, every use refers to the same instance.
 */
package com.syrilia.chat

/**
 * Stateless singleton usable wherever a () -> Unit is expected; invoking it does nothing.
 */
object MainProfileScreenNoOpAction : () -> Unit {
    override fun invoke() {}
}
