/*
 * Key function that returns null for every item it gets.
 */
package com.syrilia.chat

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
