/*
 * A two-string callback that ignores both arguments and does nothing.
 */
package com.syrilia.chat

private object NoOpStringPair : (String, String?) -> Unit {
    override fun invoke(p1: String, p2: String?) = Unit
}
