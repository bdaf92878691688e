package com.syrilia.chat

/**
 * Stateless singleton usable wherever a () -> Unit is expected; invoking it does nothing.
 */
object MainProfileScreenAction2 : () -> Unit {
    override fun invoke() {}
}
