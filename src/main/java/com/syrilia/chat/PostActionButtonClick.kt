/*
 * Click callback whose invoke has an empty body, so clicks do nothing.
 */
package com.syrilia.chat

private object PostActionButtonClick : () -> Unit {
    override fun invoke() {}
}
